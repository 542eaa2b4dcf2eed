/* Stand-in for the host platform: the number of the entity's rules and the fields each rule uses. */
package kd.bos.coderule.opplugin.pagecache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class CodeRuleCache {
    private final IPageCache cache;
    private final String key;

    public CodeRuleCache(IPageCache cache, String className) {
        this.cache = cache;
        this.key = className + ".CodeRuleCache";
    }

    public void saveCodeRuleNum(String num) {
        cache.put(key + ".num", num);
    }

    /** Whether the entity has code rules. */
    public boolean isHave() {
        return !"0".equals(cache.get(key + ".num"));
    }

    public void saveRelateFields(Map<String, Set<String>> fields) {
        cache.put(key + ".fields", JSON.toJSONString(fields));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Set<String>> getRelateFields() {
        Map<String, Set<String>> fields = new HashMap<>();
        String s = cache.get(key + ".fields");
        if (s != null) {
            JSON.parseObject(s).forEach((k, v) -> fields.put(k, new HashSet<>((List<String>) v)));
        }
        return fields;
    }
}
