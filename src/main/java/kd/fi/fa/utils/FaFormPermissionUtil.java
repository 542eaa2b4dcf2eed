package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * Org permissions on forms: org F7s and the org column of filter panels offer only permitted orgs.
 */
public class FaFormPermissionUtil {

    /** The org F7 offers the permitted leaf orgs. */
    public static void beforeOrgSelect_newPermissionLeafOrgV2(IFormView view, BeforeF7SelectEvent evt, String entityId, String viewType) {
        evt.addCustomQFilter(new QFilter("id", "in",
                FaPermissionUtils.getPermissionLeafOrgIdsV2(view.getPageId(), entityId, "47156aff000000ac", viewType)));
    }

    private static List<Long> permittedOrgs(String entityId) {
        // Uses the same permission item string as beforeOrgSelect_newPermissionLeafOrgV2, so F7
        // and filter offer orgs under one permission.
        return PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", "fa", entityId, "47156aff000000ac").getHasPermOrgs();
    }

    /** The org columns offer the permitted orgs; the org kept in the page cache, or the first, is the default. */
    public static void filterContainerInitV2(FilterContainerInitArgs args, IPageCache pageCache, String pageId) {
        for (FilterColumn column : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            // Only org columns ("org." prefix) that are common filter columns get their combo
            // items replaced.
            if (column.getFieldName().startsWith("org.") && column instanceof CommonFilterColumn) {
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {
                        new QFilter("id", "in", permittedOrgs(null)) }, "id")) {
                    ComboItem item = new ComboItem();
                    item.setValue(org.getString("id"));
                    item.setCaption(new LocaleString(org.getString("name")));
                    items.add(item);
                }
                ((CommonFilterColumn) column).setComboItems(items);
                String org = pageCache.get("org");
                // The cached org wins even when it is not among the items. With no cached org and
                // no permitted orgs there is no default.
                column.setDefaultValue(org != null ? org : items.isEmpty() ? null : items.get(0).getValue());
            }
        }
    }

    /** The org searched for is kept in the page cache. */
    public static void filterContainerSearchClick(FilterContainerSearchClickArgs args, IPageCache pageCache) {
        // With no "customfilter" entry, nothing is stored and the cached org is kept.
        for (java.util.Map<String, List<Object>> v : args.getSearchClickEvent().getFilterValues()
                .getOrDefault("customfilter", new ArrayList<>())) {
            // An empty value leaves the cached org unchanged. With several orgs picked, only the
            // first is kept.
            if (String.valueOf(v.get("FieldName").get(0)).startsWith("org.") && !v.get("Value").isEmpty()) {
                pageCache.put("org", String.valueOf(v.get("Value").get(0)));
            }
        }
    }

    /** The org F7 of a filter panel offers the orgs permitted for the entity. */
    public static void filterContainerBeforeF7SelectV2(BeforeFilterF7SelectEvent e, String pageId, String entityId) {
        // The prefix here is "org" without the dot, so any field whose name starts with "org" is
        // filtered.
        if (e.getFieldName().startsWith("org")) {
            e.getQfilters().add(new QFilter("id", "in", permittedOrgs(entityId)));
        }
    }
}
