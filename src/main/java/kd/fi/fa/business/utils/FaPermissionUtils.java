package kd.fi.fa.business.utils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * The orgs the current user may work with in the fixed-asset application.
 */
public class FaPermissionUtils {

    /** The permitted asset units (orgs with the asset duty "09") for the entity. */
    public static List<Long> getAllPermissionAsseUnitsV2(String pageId, String entityId) {
        // Permitted orgs in view "10" of the "fa" app, kept only where they have duty "09". This
        // is the same permission item that getAllEnableBookAndPermissionOrgsV2 uses by default.
        return kd.bos.servicehelper.org.OrgUnitServiceHelper.filterOrgDuty(PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                "10", "fa", entityId, "47156aff000000ac").getHasPermOrgs(), "09");
    }

    /** The accounting org a page starts with: the first of the orgs, or 0 when there is none. */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        // The first org in the list's order.
        return orgIds.isEmpty() ? 0L : orgIds.get(0);
    }

    /** The permitted orgs that are leaves of the org tree (no org has them as parent). */
    public static List<Long> getPermissionLeafOrgIdsV2(String pageId, String entityId, String permItemId, String viewType) {
        // Reads the parent of every org, in any view, and leaves out any org that is some org's
        // parent.
        Set<Long> parents = QueryServiceHelper.query("bos_org", "parent", null).stream().map(r -> r.getLong("parent"))
                .collect(Collectors.toSet());
        return PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), viewType, "fa", entityId, permItemId)
                .getHasPermOrgs().stream().filter(id -> !parents.contains(id)).collect(Collectors.toList());
    }

    /** The permitted orgs (for the entity, to view) that have an enabled asset book. */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId) {
        return getAllEnableBookAndPermissionOrgsV2(pageId, entityId, "47156aff000000ac");
    }

    /** Those orgs as the choices of a combo: id and name. */
    public static List<ComboItem> getAllEnableBookAndPermissionOrgsCombosV2(String pageId, String entityId) {
        List<Long> orgIds = getAllEnableBookAndPermissionOrgsV2(pageId, entityId);
        List<ComboItem> items = new java.util.ArrayList<>();
        // Choices are ordered by org id, not in the permission list's order.
        for (kd.bos.dataentity.entity.DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] { new QFilter("id", "in", orgIds) }, "id")) {
            ComboItem item = new ComboItem();
            item.setValue(org.getString("id"));
            item.setCaption(new LocaleString(org.getString("name")));
            items.add(item);
        }
        return items;
    }

    /** The permitted orgs (for the entity and permission item) that have an enabled asset book. */
    public static List<Long> getAllEnableBookAndPermissionOrgsV2(String pageId, String entityId, String permItemId) {
        // Any enabled book (status "C") of any depreuse qualifies.
        Set<Long> withBook = QueryServiceHelper.query("fa_assetbook", "org", new QFilter[] { new QFilter("status", "=", "C") })
                .stream().map(r -> r.getLong("org")).collect(Collectors.toSet());
        return PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", "fa", entityId, permItemId)
                .getHasPermOrgs().stream().filter(withBook::contains).collect(Collectors.toList());
    }
}
