/* Stand-in for the host platform: the main org the page had before the user picked another. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

public class MainOrgCache {
    private final IPageCache cache;
    private final String key;

    public MainOrgCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".MainOrgCache";
    }

    public void save(kd.bos.dataentity.entity.DynamicObject org) {
        save(String.valueOf(org.getPkValue()));
    }

    public void save(String orgId) {
        cache.put(key, orgId);
    }

    public String get() {
        return cache.get(key);
    }
}
