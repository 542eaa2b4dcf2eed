package kd.fi.fa.common.util;

/**
 * Short helpers for property paths and field lists.
 */
public class Fa {

    /** A dotted property path: dot("org", "name") is "org.name". */
    public static String dot(String... parts) {
        return String.join(".", parts);
    }

    /** A field list: comma("id", "name") is "id,name". */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }
}
