/*
 * Sets up the merge bill list's filter panel and query. At filter init, a serialized filter passed
 * in the "filter" custom param supplies defaults for the merge date and org columns. An "org"
 * custom param overrides the org default. Without one, the org columns get a combo of permitted
 * orgs and a default that prefers the current request's org, and the chosen org is cached under
 * "org". setFilter adds the same passed filter to the list query. The org pickers are limited to
 * permitted orgs, and item clicks go through a current-period guide confirmation that
 * confirmCallBack completes.
 */
package kd.fi.fa.formplugin.merge;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.utils.FaFormCurPeriodBizUtils;
import kd.fi.fa.utils.FaFormPermissionUtil;

/**
 * 合并单列表
 *
 */
public class FaMergeBillListPlugin extends AbstractListPlugin {

    /**
     * Page-cache key checked during filter init: when it holds a non-empty value, the org column's
     * default values are not overwritten.
     */
    private static final String IS_CLICK_ORG = "isClickOrg";

    @Override
    public void filterContainerInit(FilterContainerInitArgs filtercontainerinitargs) {
        super.filterContainerInit(filtercontainerinitargs);
        FaFormPermissionUtil.filterContainerInitV2(filtercontainerinitargs, getPageCache(), getView().getPageId());
        List<FilterColumn> listFilterColumns = filtercontainerinitargs.getFilterContainerInitEvent().getCommonFilterColumns();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> paramMap = formShowParameter.getCustomParams();
        Object sFilter = paramMap.get("filter");
        QFilter[] passedFilters = null;
        if (sFilter != null) {
            QFilter passedFilter = QFilter.fromSerializedString(sFilter + "");
            // Splitting the passed filter into its separate conditions lets the "mergedate" and
            // "org" parts be picked out one by one.
            passedFilters = passedFilter.recombine();
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            for (FilterColumn listFilter : listFilterColumns) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if ("mergedate".equals(fieldName)) {
                    // Each "mergedate" condition's value is cast to Date and formatted as
                    // yyyy-MM-dd. A date range sent as two conditions therefore yields two default
                    // values.
                    List<Object> mergeDateDefValues = Stream.of(passedFilters).filter(v -> "mergedate".equals(v.getProperty()))
                            .map(v -> df.format((Date) v.getValue())).collect(Collectors.toList());
                    commFilter.setDefaultValues(mergeDateDefValues);
                }
            }
        }
        for (FilterColumn listFilter : listFilterColumns) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            // Only the org.id, org.number and org.name columns get org handling; every other
            // column is skipped.
            if (!"org.id".equals(fieldName) && !"org.number".equals(fieldName) && !"org.name".equals(fieldName)) {
                continue;
            }
            // An explicit "org" param is cast to String and wins outright, so no combo of
            // permitted orgs is built.
            String orgFilterObjId = (String) paramMap.get("org");
            if (orgFilterObjId != null) {
                commFilter.setDefaultValue(orgFilterObjId);
                getPageCache().put("org", orgFilterObjId);
            } else {
                String billFormID = ((FilterContainer) filtercontainerinitargs.getFilterContainerInitEvent().getSource()).getBillFormId();
                List<ComboItem> comboItems = FaPermissionUtils.getAllEnableBookAndPermissionOrgsCombosV2(getView().getPageId(),
                        billFormID);
                commFilter.setComboItems(comboItems);
                // With an empty combo list, no default is set and nothing is cached under "org".
                if (comboItems.size() > 0) {
                    String defaultOrgId = getDefaultId(comboItems);
                    getPageCache().put("org", defaultOrgId);
                    if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))) {
                        commFilter.setDefaultValue(defaultOrgId);
                        commFilter.setDefValue(defaultOrgId);
                        if (sFilter != null) {
                            // All org values in the passed filter are joined into one string; with
                            // a single org that is just its id, and with none the default stays.
                            String transOrg = Stream.of(passedFilters).filter(v -> v.getProperty().equalsIgnoreCase("org"))
                                    .map(QFilter::getValue).map(Object::toString).reduce("", String::concat);
                            if (StringUtils.isNotEmpty(transOrg)) {
                                commFilter.setDefaultValue(transOrg);
                            }
                        }
                    }

                }
            }
        }

    }

    /**
     * Returns the current request org's id when it appears among the combo items; otherwise it
     * returns the first item's value. Null items and items with empty values are skipped. With
     * items "100" and "200" and current org 200, the result is "200"; with current org 300, it is
     * "100".
     */
    private String getDefaultId(List<ComboItem> items) {
        long currOrgId = RequestContext.get().getOrgId();

        for (ComboItem item : items) {
            if (null == item) {
                continue;
            } else if (item.getValue().length() == 0) {
                continue;
            }
            // Item values are parsed as longs, so the comparison with the request org id is
            // numeric.
            long nextId = Long.parseLong(item.getValue());
            if (nextId == currOrgId) {
                return Long.toString(currOrgId);
            }
        }
        return items.get(0).getValue();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Search clicks are handled by the shared permission helper together with this page cache,
        // which also holds the "org" entry.
        FaFormPermissionUtil.filterContainerSearchClick(args, getPageCache());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String field = e.getFieldName();
        if ("org.id".equals(field) || "org.number".equals(field) || "org.name".equals(field)) {
            // Uses the org ids that the permission helper returns for "fa_mergebill" and this
            // page.
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(getView().getPageId(), "fa_mergebill");
            e.getQfilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object sFilter = getView().getFormShowParameter().getCustomParams().get("filter");
        if (sFilter != null) {
            // The full passed filter is added to the query as well, so the list rows follow it and
            // not just the panel's defaults.
            e.getQFilters().add(QFilter.fromSerializedString(sFilter + ""));
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The page, entity key and this plugin are passed so that a guide confirmation can be
        // shown and later answered in confirmCallBack.
        FaFormCurPeriodBizUtils.showGuideConfirm4List(evt, getView(), "fa_mergebill", this);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        FaFormCurPeriodBizUtils.guideConfirmCallBack(messageBoxClosedEvent, getView());
    }
}
