package kd.fi.fa.common.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.url.UrlService;

/**
 * Addresses of stored pictures.
 */
public class ImageUtil {

    /** The full address of a stored picture: a full address stays, a path goes to the image server; none stays none. */
    public static String getImageTruePath(String path) {
        if (StringUtils.isBlank(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return UrlService.getImageFullUrl(path);
    }
}
