package kd.fi.fa.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Users and their orgs.
 */
public class FaUserUtil {

    /** The company of a department: the business unit it is delegated to, or null. */
    public static Long initCompanyByDept(Long deptId) {
        List<Long> units = OrgUnitServiceHelper.getAdminOrgRelation(Collections.singletonList(deptId), false);
        // When several units relate, only the first is returned. With none, the result is null.
        return units.isEmpty() ? null : units.get(0);
    }
}
