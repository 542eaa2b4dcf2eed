/* Stand-in for the host platform: whether the page has loaded its code rules. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

public class PageLoadCache {
    private final IPageCache cache;
    private final String key;

    public PageLoadCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".PageLoadCache";
    }

    public boolean isLoad() {
        return cache.get(key) != null;
    }

    public void load() {
        cache.put(key, "true");
    }
}
