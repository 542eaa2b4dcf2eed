/* Stand-in for the host platform: the number of a saved bill that a change gives up, to be used again. */
package kd.bos.coderule.opplugin.pagecache;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.form.IPageCache;

public class RecycleCache {
    private final IPageCache cache;
    private final String key;

    public RecycleCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".RecycleCache";
    }

    public boolean isEmpty() {
        return cache.get(key) == null;
    }

    public void saveRecycleNumberAndDynamicObj(String number, DynamicObject data) {
        cache.put(key, number);
    }

    public void convertPageCacheToOperate(OperateOption option) {
        if (cache.get(key) != null) {
            option.setVariableValue("recycleNumber", cache.get(key));
        }
    }

    public void clear() {
        cache.put(key, null);
    }
}
