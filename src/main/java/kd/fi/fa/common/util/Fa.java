package kd.fi.fa.common.util;

/**
 * Short helpers for property paths and field lists.
 */
public class Fa {

    /** A dotted property path: dot("org", "name") is "org.name". */
    public static String dot(String... parts) {
        return String.join(".", parts);
    }

    /** The id of a reference: id("org") is "org_id". */
    public static String id(String field) {
        return field + "_id";
    }

    /** A field list: comma("id", "name") is "id,name". */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }
}
