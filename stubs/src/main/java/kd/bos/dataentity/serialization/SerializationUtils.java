/* Stand-in for the host platform: objects to JSON and back; whole numbers come back as Long. */
package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> List<T> fromJsonStringToList(String s, Class<T> type) {
        return JSON.parseArray(s, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String s, Class<T> type) {
        T o = JSON.parseObject(s, type);
        if (o instanceof Collection) {
            List<Object> all = ((Collection<Object>) o).stream()
                    .map(v -> v instanceof Integer ? Long.valueOf((Integer) v) : v).collect(Collectors.toList());
            ((Collection<Object>) o).clear();
            ((Collection<Object>) o).addAll(all);
        }
        return o;
    }
}
