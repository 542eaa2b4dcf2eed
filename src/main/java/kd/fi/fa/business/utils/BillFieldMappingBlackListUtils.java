package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The fields of a bill that no field mapping may set: those the system keeps.
 */
public class BillFieldMappingBlackListUtils {

    /**
     * The same names for every entity; each call returns a new set that the caller may change.
     */
    public static Set<String> getBlacklist(String entityName) {
        return new HashSet<>(Arrays.asList("id", "billno", "billstatus", "creator", "createtime", "modifier", "modifytime",
                "auditor", "auditdate"));
    }
}
