/* Stand-in for the host platform: whether the page holds a new bill still to be numbered. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

public class PageCreateDataCache {
    private final IPageCache cache;
    private final String key;

    public PageCreateDataCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".PageCreateDataCache";
    }

    public void save() {
        cache.put(key, "true");
    }

    public boolean isCreate() {
        return cache.get(key) != null;
    }

    public void clear() {
        cache.put(key, null);
    }
}
