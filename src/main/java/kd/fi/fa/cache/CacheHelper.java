package kd.fi.fa.cache;

import kd.bos.cache.TempFileCache;

/**
 * The caches of the fixed-asset application.
 */
public class CacheHelper {

    /** The platform's temporary-file cache. */
    public static TempFileCache getTempFileCache() {
        // Asked of the platform on every call; nothing is held here.
        return TempFileCache.get();
    }
}
