/* Stand-in for the host platform: the address of the image server (system property image.server.url). */
package kd.bos.url;

public class UrlService {
    /** The full address of an image stored at this path on the image server. */
    public static String getImageFullUrl(String path) {
        String server = System.getProperty("image.server.url", "http://localhost:8080/image/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
