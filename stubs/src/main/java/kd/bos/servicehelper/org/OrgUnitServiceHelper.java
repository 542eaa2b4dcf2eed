/*
 * Stand-in for the host platform's organisation service, over bos_org, its duties
 * (bos_org_dutyrelation: an org and a duty of bos_org_duty by number, "09" assets) and its
 * delegations (bos_org_relation: fromorg in view fromview delegated to toorg in view toview;
 * view "01" is the administrative one).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The business units that these departments are delegated to (with them when includeSelf). */
    public static List<Long> getAdminOrgRelation(List<Long> adminOrgIds, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>(includeSelf ? adminOrgIds : new ArrayList<Long>());
        QFilter filter = new QFilter("fromorg", "in", adminOrgIds).and("fromview", "=", "01");
        for (DynamicObject r : QueryServiceHelper.query("bos_org_relation", "toorg", filter.toArray(), "id")) {
            if (!orgs.contains(r.getLong("toorg"))) {
                orgs.add(r.getLong("toorg"));
            }
        }
        return orgs;
    }

    /** The company of an org: the nearest org up from it (itself first) marked iscompany, as id, number, name; else empty. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org;
        while ((org = QueryServiceHelper.queryOne("bos_org", "id,number,name,iscompany,parent", new QFilter[] { new QFilter("id", "=", orgId) })) != null
                && !org.getBoolean("iscompany")) {
            orgId = org.get("parent");
        }
        if (org != null) {
            company.put("id", org.getLong("id"));
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }

    /** The orgs delegated to this org from one view to another (bos_org_relation), with itself first when includeSelf. */
    public static List<Long> getFromOrgs(String toView, long orgId, String fromView, boolean includeSelf) {
        return relatedOrgs(includeSelf ? orgId : null, "fromorg", new QFilter("toorg", "=", orgId), new QFilter("toview", "=", toView),
                new QFilter("fromview", "=", fromView));
    }

    /** The orgs this org is delegated to from one view to another (bos_org_relation), with itself first when includeSelf. */
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, Boolean includeSelf) {
        return relatedOrgs(Boolean.TRUE.equals(includeSelf) ? orgId : null, "toorg", new QFilter("fromorg", "=", orgId),
                new QFilter("fromview", "=", fromView), new QFilter("toview", "=", toView));
    }

    /** The (first) org this org is delegated to from one view to another (bos_org_relation), or 0. */
    public static long getToOrg(String fromView, String toView, long orgId, boolean onlyOne) {
        List<Long> orgs = getAllToOrg(fromView, toView, orgId, false);
        return orgs.isEmpty() ? 0L : orgs.get(0);
    }

    /** The org given first (when given), then the other end (column) of the relations that meet the filters, in their order. */
    private static List<Long> relatedOrgs(Long self, String column, QFilter... filters) {
        List<Long> orgs = new ArrayList<>();
        if (self != null) {
            orgs.add(self);
        }
        for (DynamicObject r : QueryServiceHelper.query("bos_org_relation", column, filters, "id")) {
            orgs.add(r.getLong(column));
        }
        return orgs;
    }

    /** Those of the orgs, in their order, that have the duty of this number. */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String dutyNumber) {
        List<Long> hasDuty = new ArrayList<>();
        QFilter filter = new QFilter("org", "in", orgIds).and("orgduty.number", "=", dutyNumber);
        for (DynamicObject r : QueryServiceHelper.query("bos_org_dutyrelation", "org", filter.toArray())) {
            hasDuty.add(r.getLong("org"));
        }
        List<Long> result = new ArrayList<>();
        for (Long id : orgIds) {
            if (hasDuty.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }
}
