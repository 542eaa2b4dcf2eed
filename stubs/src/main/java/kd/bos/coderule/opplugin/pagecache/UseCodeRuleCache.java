/* Stand-in for the host platform: whether the page numbered its bill by a code rule, and which. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.form.IPageCache;

public class UseCodeRuleCache {
    private final IPageCache cache;
    private final String key;

    public UseCodeRuleCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".UseCodeRuleCache";
    }

    public void tagForUseCodeRule() {
        cache.put(key, "true");
    }

    public void tagForUnUseCodeRule() {
        cache.put(key, null);
    }

    public boolean checkUseCodceRule() {
        return cache.get(key) != null;
    }

    public void saveUsedCodeRuleId(String id) {
        cache.put(key + ".id", id);
    }

    public String getUsedCodeRuleId() {
        return cache.get(key + ".id");
    }
}
