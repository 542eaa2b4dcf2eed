package kd.fi.fa.common.util;

/**
 * Conversions of loosely typed values.
 */
public class TypeConverUtil {

    /** The value as a Long (a number or its text); null for none. */
    public static Long ObjToLong(Object value) {
        if (value == null) {
            return null;
        }
        // Decimals are cut, not rounded: 2.9 gives 2. Text must be a whole number once trimmed.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
