package kd.fi.fa.utils;

import java.io.IOException;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.JSONUtils;

/**
 * Form helpers.
 */
public class FaFormUtils {

    /**
     * The org a linked query opened the form with (custom parameter of this key), as JSON; else
     * the org the page kept.
     */
    public static String linkOrgContainerInit(IPageCache pageCache, IFormView view, String fieldKey) throws IOException {
        Object org = view.getFormShowParameter().getCustomParam(fieldKey);
        return org == null ? pageCache.get(fieldKey) : JSONUtils.toString(org);
    }
}
