/*
 * Vets import rows before they are saved. Each row's org is given by number and looked up in
 * bos_org. It must be among the leaf orgs the user may use for this page, entity and view type,
 * and any row that fails gets a cancel message naming the number.
 */
package kd.fi.fa.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * Checks of imported bills' orgs.
 */
public class FaBillImportOrgCheckUtil {

    /** Refuses each row whose org (by number) is unknown or not a permitted leaf org. */
    @SuppressWarnings("unchecked")
    public static void checkOrgPermission(String pageId, InitImportDataEventArgs e, String entityId, String orgField, String viewType) {
        // The permitted list is fetched once and reused for every row.
        List<Long> permitted = FaPermissionUtils.getPermissionLeafOrgIdsV2(pageId, entityId, "47156aff000000ac", viewType);
        List<Map<String, Object>> rows = e.getSourceDataList();
        for (int i = 0; i < rows.size(); i++) {
            // Each row must hold a map under orgField. An unknown number finds no org, so that row
            // is refused.
            Object number = ((Map<String, Object>) rows.get(i).get(orgField)).get("number");
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { new QFilter("number", "=", number) });
            if (org == null || !permitted.contains(org.getLong("id"))) {
                e.addCancelMessage(i, 0, 0, String.format(ResManager.loadKDString("没有核算组织%s的引入权限。",
                        "FaBillImportOrgCheckUtil_0", "fi-fa-formplugin"), number));
            }
        }
    }
}
