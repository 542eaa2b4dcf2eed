package kd.fi.fa.business.dao.impl;

import kd.fi.fa.common.util.Fa;

/**
 * Data access through the ORM: property paths.
 */
public class FaDaoOrmImpl {

    /** A dotted property path: dot("fincard", "depremethod", "type") is "fincard.depremethod.type". */
    public static String dot(String... parts) {
        // Same result as Fa.dot with the same parts.
        return Fa.dot(parts);
    }
}
