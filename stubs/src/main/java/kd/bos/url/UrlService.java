/* Stand-in for the host platform: the addresses of the image server and the domain (system properties). */
package kd.bos.url;

public class UrlService {
    /** The address of the application's domain (system property domain.context.url). */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.context.url", "http://localhost:8080/ierp/");
    }

    /** The full address of an image stored at this path on the image server. */
    public static String getImageFullUrl(String path) {
        String server = System.getProperty("image.server.url", "http://localhost:8080/image/");
        return server + (path.startsWith("/") ? path.substring(1) : path);
    }
}
