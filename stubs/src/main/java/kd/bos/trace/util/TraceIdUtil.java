/* Stand-in for the host platform: the trace id of the current request. */
package kd.bos.trace.util;

public class TraceIdUtil {
    private static final ThreadLocal<String> TRACE = ThreadLocal.withInitial(() -> java.util.UUID.randomUUID().toString().replace("-", ""));

    public static String getCurrentTraceIdString() {
        return TRACE.get();
    }
}
