/* Stand-in for the host platform: the number the page showed, to tell whether the user changed it. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;

import kd.bos.form.IPageCache;

public class BillNoChangeCache {
    private final IPageCache cache;
    private final String key;

    public BillNoChangeCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".BillNoChangeCache";
    }

    public void saveValue(String billNo) {
        cache.put(key, billNo);
    }

    public void saveEmpty() {
        cache.put(key, "");
    }

    /** Puts the shown and the present number into the operation's option. */
    public void convertPageCacheToOperate(OperateOption option, String billNo) {
        option.setVariableValue(key + ".shown", cache.get(key) == null ? "" : cache.get(key));
        option.setVariableValue(key + ".now", billNo == null ? "" : billNo);
    }

    /** Whether the user changed the number the page showed. */
    public boolean isChange(OperateOption option) {
        return !option.getVariableValue(key + ".shown", "").equals(option.getVariableValue(key + ".now", ""));
    }
}
