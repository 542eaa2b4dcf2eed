package kd.fi.fa.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Asset units and the departments that use their assets.
 */
public class FaAssetUnitAndUseDeptUnits {

    /** Whether the org shares departments with other orgs (its bill parameter "departsharing"). */
    public static boolean checkDepartSharing(DynamicObject org) {
        return checkDepartSharingByOrgId(org.getLong("id"));
    }

    /**
     * Read for the org alone: depreuse and book are matched as 0. Without a parameter row the
     * answer is false.
     */
    public static boolean checkDepartSharingByOrgId(Long orgId) {
        return FaBillParamUtils.getBooleanValue(orgId, null, null, "departsharing");
    }

    /** The departments (bos_adminorg) that belong to the org: delegated to it in the administrative view. */
    public static List<Long> queryEnableDeptByOrg(Long orgId) {
        // Only relations of view "01"; each relation's fromorg is one department.
        return QueryServiceHelper.query("bos_org_relation", "fromorg", new QFilter[] { new QFilter("toorg", "=", orgId),
                new QFilter("fromview", "=", "01") }).stream().map(r -> r.getLong("fromorg")).collect(Collectors.toList());
    }
}
