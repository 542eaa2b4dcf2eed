/*
 * Serves the restart physical-asset bill list. It limits the organisation lookup in the filter
 * panel to organisations allowed by a permission check. It turns clicks on the clearance bill
 * number and physical card number columns into read-only bill pages, each opened in a new main
 * tab. When the list is opened from the fa_new_depre form, it presets the organisation and status
 * filters. Both page-opening methods read the clicked row's bill key and entry key from the
 * billlistap list control, and then resolve the target bill in different ways.
 */
package kd.fi.fa.formplugin.restartrealbill;

import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaPermissionUtils;

/**
 * Description :重启实物单据列表插件
 */
public class FaRestartRealListPlugin extends AbstractListPlugin {

    /**
     * Adds an id filter to the organisation lookup in the filter container, so only ids returned
     * by the permission helper for this page, entity and permission item can be picked; lookups on
     * other fields keep the default behaviour.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String key = args.getFieldName();
        // 加财务组织权限过滤
        if ("org.id".equalsIgnoreCase(key)) {
            List<Long> orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_restartrealbill", "47156aff000000ac");
            args.getCustomQFilters().add(new QFilter("id", "in", orgIds));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        int rowIndex = args.getRowIndex();
        // 清理单
        if ("clearbillid_billno".equalsIgnoreCase(fieldName)) {
            // The event is cancelled before the bill opens, so the default hyperlink action does
            // not also run; clicks on any other column fall through unchanged.
            args.setCancel(true);
            this.showClearForm(rowIndex);
        }
        // 实物卡片
        else if ("realcard_number".equals(fieldName)) {
            args.setCancel(true);
            this.showRealCardForm(rowIndex);
        }
    }

    /**
     * Loads the whole bill for the clicked row and scans its restart entries for the one whose key
     * matches the row's entry key, then opens that entry's physical card read-only in a new main
     * tab.
     */
    private void showRealCardForm(int rowIndex) {
        // 获取当前列表界面
        BillList billList = this.getControl("billlistap");
        // 获取当前分录ID
        Object entryId = billList.getCurrentListAllRowCollection().get(rowIndex).getEntryPrimaryKeyValue();
        // 获取当前单据ID
        Object id = billList.getCurrentListAllRowCollection().get(rowIndex).getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "fa_restartrealbill");
        // 获取重启实物单据 - 分录
        DynamicObjectCollection dynObjCollection = dynamicObject.getDynamicObjectCollection("restartentity");
        // An empty string means not found; it stays empty when no entry matches or when the
        // matching entry has no card, and that leads to the error notification below.
        String realCardPk = "";
        // 遍历
        for (DynamicObject entry : dynObjCollection) {
            // Both keys are compared as strings, so they still match when the row key and the
            // entity key are boxed as different types.
            if (entryId.toString().equals(String.valueOf(entry.getPkValue()))) {
                DynamicObject realCard = entry.getDynamicObject("realcard");
                if (Objects.nonNull(realCard)) {
                    realCardPk = String.valueOf(realCard.getPkValue());
                }
            }
        }
        // 前端校验
        if (realCardPk.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("查询不到实物卡片，跳转失败。", "FaRestartRealListPlugin_0", "fi-fa-formplugin", new Object[0]));
            return;
        }
        // 否则显示实物卡片
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fa_card_real");
        param.setPkId(realCardPk);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    /**
     * Unlike the card lookup, this queries one entry row by bill id and entry id together, so the
     * flattened result carries that entry's clearbillid directly.
     */
    private void showClearForm(int rowIndex) {
        // 获取当前列表界面
        BillList billList = this.getControl("billlistap");
        // 获取当前分录ID
        Object entryId = billList.getCurrentListAllRowCollection().get(rowIndex).getEntryPrimaryKeyValue();
        // 获取当前单据ID
        Object id = billList.getCurrentListAllRowCollection().get(rowIndex).getPrimaryKeyValue();
        QFilter idFilter = new QFilter("id", "=", id);
        QFilter entryFilter = new QFilter("restartentity.id", "=", entryId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fa_restartrealbill", "id,restartentity,restartentity.clearbillid", new QFilter[]{idFilter, entryFilter});
        Long clearBillId = dynamicObject.getLong("restartentity.clearbillid");
        // 动态表单参数
        BillShowParameter param = new BillShowParameter();
        param.setFormId("fa_clearbill");
        param.setPkId(clearBillId);
        // 新页面打开
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 查看状态打开
        param.setStatus(OperationStatus.VIEW);
        this.getView().showForm(param);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Defaults change only when the list's parent form is fa_new_depre; opened from anywhere
        // else, the filter panel keeps its configured defaults.
        if ("fa_new_depre".equals(getView().getFormShowParameter().getParentFormId())) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // This fallback organisation value is used when the list parameters carry no org
            // filter; if several org filters are present, the loop keeps the last one.
            String orgId = "10000";
            for (QFilter qFilter : qFilters) {
                if ("org".equals(qFilter.getProperty())) {
                    orgId = qFilter.getValue().toString();
                }
            }
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn column : commonFilterColumns) {
                if ("org.id".equals(column.getFieldName())) {
                    column.setDefaultValue(orgId);
                } else if ("billstatus".equals(column.getFieldName())) {
                    // The status filter is preset to the two status codes A and B.
                    column.setDefaultValues(new Object[]{"A", "B"});
                }
            }
        }
    }
}
