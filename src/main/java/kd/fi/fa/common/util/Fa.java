package kd.fi.fa.common.util;

/**
 * Short helpers for property paths and field lists.
 */
public class Fa {

    /** A dotted property path: dot("org", "name") is "org.name". */
    public static String dot(String... parts) {
        // No parts give an empty string, and a single part comes back as it is.
        return String.join(".", parts);
    }

    /** The parts joined by the separator: join(",", "a", "b") is "a,b". */
    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /** The values joined by the separator. */
    public static String join(java.util.Collection<?> values, String separator) {
        // Each value goes through String.valueOf, so a null element shows as "null"; an empty
        // collection gives "".
        return values.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
    }

    /** The object of this type that the JSON text holds. */
    public static <T> T jsonToObj(String json, Class<T> type) {
        // Text that is not valid JSON throws fastjson's JSONException.
        return com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    /** The id of a reference: id("org") is "org_id". */
    public static String id(String field) {
        return field + "_id";
    }

    /** A field list: comma("id", "name") is "id,name". */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /** The stack trace of the exception, as printed. */
    public static String fetchStackTrace(Exception e) {
        java.io.StringWriter out = new java.io.StringWriter();
        // The trace is printed into memory, not to the console; causes are included.
        e.printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
