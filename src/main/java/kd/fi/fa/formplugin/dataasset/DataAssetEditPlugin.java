/*
 * Drives the data asset card form: it limits the org, accounting org and department pickers,
 * rebuilds the detail entry before the card binds, and opens a modal detail form for modify and
 * disable actions. The detail form is opened only while a mutex on the card id is held. The card's
 * scaleqty and lastmodifytime fields follow the newest enabled detail row. All methods share the
 * model's entryentity rows. updateScaleQty runs after entry deletion, after detail quantity or
 * time edits, and when the detail form closes with no return data. On that last path the mutex is
 * also released.
 */
package kd.fi.fa.formplugin.dataasset;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.dataasset.DataAssetUtil;
import kd.fi.fa.business.dataasset.DetailStatusEnum;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * @Description: 数据资产卡片的插件类
 * @Title kd.fi.fa.formplugin.dataasset
 */
public class DataAssetEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both toolbars so that their button clicks reach itemClick.
        this.addItemClickListeners("advcontoolbarap", "tbmain");

        OrgEdit orgF7 = this.getControl("org");
        orgF7.setIsOnlyDisplayOrgLeaves(true);

        // 选择核算主体时，Pull的核算主体范围
        final OrgEdit accountOrgF7 = this.getControl("accountorg");
        accountOrgF7.addBeforeF7SelectListener(evt -> {
            DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("org");
            ListShowParameter params = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = params.getListFilterParameter().getQFilters();
            // With no org chosen, the always-false filter leaves the accounting org picker empty.
            if (assetUnit == null) {
                qFilters.add(QFilter.of("1 != 1"));
            } else {
                // Candidates are the orgs related to the leaf asset unit through getFromOrgs with
                // the codes "09" and "10". The org value is read when the F7 opens, so a later
                // change of org is seen here.
                List<Long> fromOrgList = OrgUnitServiceHelper.getFromOrgs("09", assetUnit.getLong("id"), "10", true);
                qFilters.add(new QFilter("id", "in", fromOrgList));
            }
        });

        // 选择使用部门时，Pull的部门范围
        BasedataEdit deptF7 = this.getControl("keepdept");
        // The department candidates come from the accountorg and org values as they stand when the
        // picker opens.
        deptF7.addBeforeF7SelectListener(evt -> FaF7DeptUtils.beforeDeptSelect(evt,
                (DynamicObject) this.getModel().getValue("accountorg"), (DynamicObject) this.getModel().getValue("org")));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        fillEntry();
        // The refill above writes into the model, so the changed flag is cleared; otherwise a
        // freshly opened card would count as having unsaved edits.
        this.getModel().setDataChanged(false);
    }

    private void fillEntry() {
        Object id = this.getModel().getValue("id");
        // A card with no id or id 0 has no stored rows, so the entry is left as it is. A
        // non-numeric id text would make parseLong throw.
        if (id == null || 0L == Long.parseLong(String.valueOf(id))) {
            return;
        }

        String billStatus = (String) this.getModel().getValue("billstatus");
        // 重新查询数据
        if ("C".equals(billStatus)) {
            // 先删除分录，再从数据库查询出来重新填充
            this.getModel().deleteEntryData("entryentity");
            // For status C, the rows just deleted are replaced by rows that DataAssetUtil loads
            // for this card id.
            DataAssetUtil.fillEntry(id, (AbstractFormDataModel) this.getModel(), this.getView(), "entryentity", 8);
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // Paging is turned off so that every refilled row shows in the grid at once.
            entryGrid.setSplitPage(Boolean.FALSE);
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject detail = entryEntity.get(i);
                Date detailMdfTime = detail.getDate("detailmdftime");
                // A row without a detailmdftime gets an empty text.
                this.getModel().setValue("detailmdftimetext", detailMdfTime == null ? "" : detailMdfTime.toString(), i);
            }
            // The rows end up in ascending id order; for example, rows with ids 30, 10, 20 become
            // 10, 20, 30.
            entryEntity.sort(Comparator.comparingLong((DynamicObject entry) -> entry.getLong("id")));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Both buttons open the same detail form. The item key becomes its operation key and the
        // callback action id.
        if ("tb_modify".equals(itemKey) || "tb_disable".equals(itemKey)) {
            showDetail(itemKey);
        } else if ("tb_new".equals(itemKey)) {
            // The text field copies the date of the current row; if the date is null it stays
            // empty.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object detailMdfTime = this.getModel().getValue("detailmdftime", rowIndex);
            this.getModel().setValue("detailmdftimetext", detailMdfTime == null ? "" : String.valueOf(detailMdfTime), rowIndex);
        } else if ("tb_viewlist".equals(itemKey)) {
            showDataAssetDetailList("tb_viewlist");
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Deleting every row is refused. For example, selecting 3 of 3 rows cancels the delete,
        // while 2 of 3 goes ahead.
        if (rowIndexs.length == collection.size()) {
            String message = ResManager.loadKDString("没有生效的数据明细，请重新编辑。", "DataAssetEditPlugin_0", "fi-fa-formplugin", new Object[0]);
            this.getView().showErrorNotification(message);
            e.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            // The scale quantity is recomputed from the rows that are left after a detail row is
            // deleted.
            updateScaleQty();
        } else if ("unaudit".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }
    }

    private void showDetail(String operationKey) {
        // The card id is locked for detailmodify. If the lock cannot be taken, a retry message is
        // shown instead of the form.
        boolean require = FaMutexRequireUtil.requireMutex("fa_dataasset_card", this.getModel().getValue("id"), "dataasset_mdf", "detailmodify");
        if (require) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("fa_dataassetdetail");
            // The detail form gets the card id, its lastmodifytime, the operation key and the
            // scaleunit id through custom params.
            formShowParameter.getCustomParams().put("dataAssetId", this.getModel().getValue("id"));
            formShowParameter.getCustomParams().put("lastModifyTime", this.getModel().getValue("lastmodifytime"));
            formShowParameter.getCustomParams().put("operationKey", operationKey);
            formShowParameter.getCustomParams().put("scaleUnit", DataAssetUtil.getBaseDataId(this.getModel(), "scaleunit"));
            // The operation key doubles as the callback action id, which tells closedCallBack
            // which button opened the form.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, operationKey));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前数据资产正在进行修改或失效，请稍后重试。",
                    "DataAssetEditPlugin_1", "fi-fa-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Editing any field in NEED_UPDATE_DETAIL_MDF_TIME_FIELDS records the current user as
        // detailmodifer on the current entry row.
        if (DataAssetUtil.NEED_UPDATE_DETAIL_MDF_TIME_FIELDS.contains(propName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            long currUserId = RequestContext.get().getCurrUserId();
            this.getModel().setValue("detailmodifer", currUserId, rowIndex);
        }
        if ("detailqty".equals(propName) || "detailmdftime".equals(propName)) {
            if ("detailmdftime".equals(propName)) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                // A cleared time skips the recompute. updateScaleQty would stop anyway, because
                // this row now has no detailmdftime.
                if (newValue == null) {
                    return;
                }
            }
            updateScaleQty();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if ("tb_modify".equals(actionId) || "tb_disable".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // When the form returns data, only its viewlist flag is read, and true opens the
            // detail list.
            if (returnData != null) {
                Map map = SerializationUtils.fromJsonString(returnData.toString(), Map.class);
                Boolean viewList = (Boolean) map.get("viewlist");
                if (viewList != null && viewList) {
                    showDataAssetDetailList(actionId);
                }
            } else {
                // When no data is returned, the rows are reloaded and the totals recomputed before
                // the lock taken in showDetail is given back.
                fillEntry();
                updateScaleQty();
                FaMutexRequireUtil.releaseMutex(this.getModel().getValue("id"), "fa_dataasset_card", "detailmodify");
            }
        }
    }

    /**
     * Opens a list of detail records in a new main tab, filtered to dataasset equal to this card's
     * id. The card's page id, lastmodifytime and the action id go along as custom params.
     */
    private void showDataAssetDetailList(String actionId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("fa_dataassetdetail_base");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        Object dataAssetId = this.getModel().getValue("id");
        qFilters.add(new QFilter("dataasset", "=", dataAssetId));
        showParameter.getCustomParams().put("dataAssetId", dataAssetId);
        showParameter.getCustomParams().put("dataAssetPageId", this.getView().getPageId());
        showParameter.getCustomParams().put("lastModifyTime", this.getModel().getValue("lastmodifytime"));
        showParameter.getCustomParams().put("actionId", actionId);
        this.getView().showForm(showParameter);
    }

    private void updateScaleQty() {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // If any row lacks detailmdftime, nothing is recomputed, so scaleqty and lastmodifytime
        // keep their old values. This also keeps null dates out of the sort below, which has no
        // null handling.
        boolean haveEmptyDetailMdfTime = false;
        for (DynamicObject detail : entryEntity) {
            if (detail.get("detailmdftime") == null) {
                haveEmptyDetailMdfTime = true;
            }
        }
        if (haveEmptyDetailMdfTime) {
            return;
        }
        Object newScaleQty = BigDecimal.ZERO;
        Date lastModifyTime = null;
        // Only enabled rows count, sorted by time ascending, so the last row is the newest. For
        // example, enabled rows (qty 5, time t1) and (qty 8, time t2) with t1 < t2 give scaleqty 8
        // and lastmodifytime t2. A disabled row with a later time is ignored.
        List<DynamicObject> list = entryEntity.stream()
                .filter(row -> DetailStatusEnum.ENABLE.getValue().equals(row.get("detailstatus")))
                .sorted(Comparator.comparing(row -> row.getDate("detailmdftime"))).collect(Collectors.toList());
        // With no enabled rows, scaleqty becomes 0 and lastmodifytime null. If two rows have equal
        // times, the stable sort keeps entry order, so the later one wins.
        if (list.size() > 0) {
            DynamicObject detail = list.get(list.size() - 1);
            newScaleQty = detail.get("detailqty");
            lastModifyTime = detail.getDate("detailmdftime");
        }
        this.getModel().setValue("scaleqty", newScaleQty);
        this.getModel().setValue("lastmodifytime", lastModifyTime);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        BillModel model = (BillModel) this.getModel();
        // Every imported row is given the card's scale unit and the ENABLE status, and the asset
        // quantity is fixed at 1.
        model.setValue("assetqty", BigDecimal.ONE);
        Object scaleUnit = DataAssetUtil.getBaseDataId(this.getModel(), "scaleunit");
        DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject detail : entryEntity) {
            detail.set("detailunit", scaleUnit);
            detail.set("detailstatus", DetailStatusEnum.ENABLE.getValue());
        }
        Object scaleQty = BigDecimal.ZERO;
        Date lastModifyTime = null;
        // Unlike updateScaleQty, every row counts here and rows without a time sort first, so any
        // row with a time wins over them. If no row has a time, the last row in entry order is
        // used.
        List<DynamicObject> list = entryEntity.stream().sorted(Comparator.comparing((DynamicObject row) -> row.getDate("detailmdftime"),
                Comparator.nullsFirst(Comparator.naturalOrder()))).collect(Collectors.toList());
        if (list.size() > 0) {
            DynamicObject detail = list.get(list.size() - 1);
            scaleQty = detail.get("detailqty");
            lastModifyTime = detail.getDate("detailmdftime");
        }
        this.getModel().setValue("scaleqty", scaleQty);
        // The initial quantity starts equal to the scale quantity of the newest row.
        this.getModel().setValue("initqty", scaleQty);
        this.getModel().setValue("lastmodifytime", lastModifyTime);
    }
}
