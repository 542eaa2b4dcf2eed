/* Stand-in for the host platform: the temporary-file cache; files are written to a folder on this machine. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class TempFileCache {
    private static final TempFileCache CACHE = new TempFileCache();

    public static TempFileCache get() {
        return CACHE;
    }

    /** Saves the stream as a file of this name and gives its URL; the stand-in keeps it past the timeout. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "fa-tempfiles");
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toUri().toString();
    }
}
