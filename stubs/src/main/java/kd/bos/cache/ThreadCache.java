/* Stand-in for the host platform: values kept for the current request; the host empties it when a request starts. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key, Supplier<Object> value) {
        return VALUES.get().computeIfAbsent(key, k -> value.get());
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
