/*
 * Builds a mobile to-do screen for the current user from asset apply, drawback, transfer,
 * requisition and repair bills. When the form's data is created, each bill type is queried by user
 * and status, sorted newest first by a date field, and appended as card-entry rows: one pending
 * entry per bill type, plus a single finished entry shared by four bill types. Two buttons act on
 * the selected pending row: one signs a transfer bill, the other audits a requisition bill. On
 * success the row is removed and the pending-count label is recomputed. Tapping any row opens that
 * bill's detail form floating, passing its primary key as the "id" custom parameter. When that
 * form closes with a Close action, this form asks its parent to Update and closes itself.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.business.utils.FaMyAssetUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 * “待办任务”相关移动端单据表单插件<br>
 *     “我的资产”-“统计显示”-“待办任务”对应需要显示的单据
 */
public class FaMyAssetScheduleMobFormPlugin extends AbstractMobFormPlugin implements RowClickEventListener, ICloseCallBack {
    @Override
    public void registerListener(EventObject e) {
        // Each of the seven card entries gets this plugin as its row-click listener, so
        // entryRowClick is the single place that maps a tapped row to a detail form.
        this.addClickListeners("btn_sign", "btn_myasset", "transfer_entry","req_button");
        ((CardEntry) this.getControl("transfer_entry_applier")).addRowClickListener(this);
        ((CardEntry) this.getControl("transfer_entry")).addRowClickListener(this);
        ((CardEntry) this.getControl("entryentity_finished")).addRowClickListener(this);
        ((CardEntry) this.getControl("entry_assetdrawback")).addRowClickListener(this);
        ((CardEntry) this.getControl("entry_assetapply")).addRowClickListener(this);
        ((CardEntry) this.getControl("req_entry")).addRowClickListener(this);
        ((CardEntry) this.getControl("entry_assetrepair")).addRowClickListener(this);
    }

    /**
     * Only Button sources are handled and they are dispatched by key. The two sign buttons act on
     * the current row of their entry. btn_myasset hands an Update action back to the parent before
     * closing, so the parent can refresh its own figures.
     */
    @Override
    public void click(EventObject evt){
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            switch (button.getKey()) {
                case "btn_sign" :
                    signAssetTransferBill();
                    break;
                case "req_button" :
                    signReqBill();
                    break;
                case "btn_myasset" :
                    getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                    getView().close();
                    break;
                case "btn_invertory" :
                    getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                    getView().close();
                    break;
            }
        }
    }

    /**
     * Signs the current row of transfer_entry, which holds the bills where the current user is the
     * receiver. Success is judged by re-reading the bill rather than by the operation result. Only
     * when the stored status has become C is the row dropped and the count refreshed; otherwise
     * the operation result, with its messages, is shown instead.
     */
    private void signAssetTransferBill() {
        int selectedIndex = getModel().getEntryCurrentRowIndex("transfer_entry");
        Object selectedTransferBillPkID = getModel().getValue("assettransferid", selectedIndex);

        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "sign",
                "fa_asset_transfer",
                new Object[]{selectedTransferBillPkID},
                OperateOption.create());

        // The bill is reloaded after the sign operation so the check below sees the status the
        // operation actually persisted.
        DynamicObject assetTransferBill = FaBillDaoFactory.getInstance("fa_asset_transfer").queryOne(selectedTransferBillPkID);
        if (BillStatus.C.toString().equals(assetTransferBill.getString("billstatus"))) {
            // The row is deleted before updateView so the refreshed screen and the recomputed
            // count both leave out the signed bill.
            getModel().deleteEntryRow("transfer_entry", selectedIndex);
            // 更新“待办任务”统计数
            updateInDoingBillCount();
            getView().updateView();
            getView().showSuccessNotification(ResManager.loadKDString("签收成功！", "FaMyAssetScheduleMobFormPlugin_0", "fi-fa-formplugin", new Object[0]));
        } else {
            getView().showOperationResult(operationResult);
        }
    }

    /**
     * Unlike signAssetTransferBill, success here is taken straight from
     * operationResult.isSuccess(). The bill is not reloaded after the audit operation.
     */
    private void signReqBill() {
        int selectedIndex = getModel().getEntryCurrentRowIndex("req_entry");
        Object pk = getModel().getValue("reqbillpk", selectedIndex);
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "audit",
                "fa_asset_requisition",
                new Object[]{pk},
                OperateOption.create());
        //审核单据
        if (operationResult.isSuccess()) {
            // This row removal, the count refresh and the view update follow the same sequence as
            // the transfer sign path, so both buttons leave the screen in matching states.
            getModel().deleteEntryRow("req_entry", selectedIndex);
            updateInDoingBillCount();
            getView().updateView();
            getView().showSuccessNotification(ResManager.loadKDString("签收成功！", "FaMyAssetScheduleMobFormPlugin_0", "fi-fa-formplugin", new Object[0]));
        }else {
            getView().showOperationResult(operationResult);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // “待办任务”-“待发起”-“资产移交”
        initDoingTransferBill();
        // “待办任务”-“待接收”-“资产移交”
        initFinishedTransferBill();
        // “待办任务”-“待发起”-“资产退库”
        initDoingDrawbackBill();
        // “待办任务”-“待接收”-“资产退库”
        initFinishedDrawbackBill();
        // “待办任务”-“待发起”-“资产申请”
        initDoingAssetApplyBill();
        // “待办任务”-“待接收”-“资产申请”
        initFinishedAssetApplyBill();
        // “待办任务”-“待发起”-“资产领用”
        initDoingReqBill();
        // “待办任务”-“待接收”-“资产领用”
        initFinishedReqBill();
        // “待办任务”头部的“待办任务”数量替换
        updateInDoingBillCount();
        // “待办任务”-“待发起”-“资产维修”
        initDoingRepairApplyBill();
    }

    /**
     * 待办任务的”待发起”标签 总数
     */
    private void updateInDoingBillCount() {
        // The number is computed by a query keyed only on the user id, not by counting rows in
        // this model. Its position among the init calls in afterCreateNewData therefore does not
        // change its value.
        Label countLab = this.getControl("lab_indoingbills");
        int count = FaMyAssetUtils.findInDoingMyAssetBillsCountByUserId(ContextUtil.getUserId());
        FaFormUtils.updateCountLable(countLab, count);
    }

    /**
     * 初始化”待办任务”中”资产申请”（待接收）
     * 查询条件：申请人当前用户，单据状态为已审核状态
     * 根据申请日期倒序排序
     */
    private void initFinishedAssetApplyBill() {
        // Apply bills land in entryentity_finished after the transfer and drawback rows that
        // afterCreateNewData appends earlier. The finished list is grouped by bill type in call
        // order, and each group is sorted newest first on its own, not across the whole list.
        IFaBillDao assetApplyDao = FaBillDaoFactory.getInstance("fa_asset_apply");
        IDataModel model = this.getModel();

        // The filters are combined with and(): applyuser equals the current user and billstatus is
        // C.
        QFilter qApplier = new QFilter("applyuser", "=", ContextUtil.getUserId());
        QFilter qBillStatus = new QFilter("billstatus", "=", BillStatus.C.toString());
        DynamicObject[] assetApplyBills = assetApplyDao.query(qBillStatus.and(qApplier));
        if (assetApplyBills != null && assetApplyBills.length > 0) {
            // Orders newest first by apply_date; bills of the same date keep their order. A null
            // apply_date on either side throws NullPointerException.
            Arrays.sort(assetApplyBills, (a, b) -> b.getDate("apply_date").compareTo(a.getDate("apply_date")));
        }
        // This repeats the null and empty guard above, so a null or empty result appends no rows.
        if (assetApplyBills != null && assetApplyBills.length > 0) {
            for (DynamicObject assetApply : assetApplyBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                // Each finished row carries its own icon, bill name and detail form id, because
                // four bill types share this one entry.
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_ask_for_asset_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产申请单", "FaMyAssetScheduleMobFormPlugin_1", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetApply.get("apply_reason"), index);
                model.setValue("fld_billno_finished", assetApply.get("billno"), index);
                model.setValue("fld_applydate_finished", assetApply.get("apply_date"), index);
                model.setValue("fld_pkid_finished", assetApply.getPkValue(), index);
                // The detail form id is stored per row; entryRowClick reads it back to decide
                // which form to open for a finished row.
                model.setValue("fld_showformid_finished", "fa_assetapply_detail", index);
            }
        }
    }

    /**
     * “待办任务”-“待发起”-“资产申请”
     * 显示有申请人为当前用户，单据状态为已提交的所有资产申请单的数据
     */
    private void initDoingAssetApplyBill() {
        IFaBillDao applyDao = FaBillDaoFactory.getInstance("fa_asset_apply");
        IDataModel dataModel = this.getView().getModel();

        QFilter qUser = new QFilter("applyuser", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("billstatus", "=", BillStatus.B.toString());
        // Status B apply bills of the current applicant are the pending ones; the finished list
        // above uses status C.
        DynamicObject[] assetApplyBills = applyDao.query(qUser.and(qBizStatus));
        if (assetApplyBills != null && assetApplyBills.length > 0) {
            Arrays.sort(assetApplyBills, (a, b) -> b.getDate("apply_date").compareTo(a.getDate("apply_date")));
        }

        // A null or empty result returns before any row is created, so the entry stays empty.
        if (assetApplyBills == null || assetApplyBills.length <= 0) {
            return;
        }

        for (DynamicObject assetApplyBill : assetApplyBills) {
            int index = dataModel.createNewEntryRow("entry_assetapply");
            // 申请单id
            dataModel.setValue("fld_assetapplyid", assetApplyBill.getPkValue(), index);
            // 原因
            dataModel.setValue("fld_reason_apply", assetApplyBill.get("apply_reason"), index);
            // 申请日期
            dataModel.setValue("fld_applydate_apply", assetApplyBill.get("apply_date"), index);
            // 资产名
            StringBuilder sBuilder = new StringBuilder();
            // Asset names are joined with ", ", and the separator is added only once the builder
            // is non-empty. For example, rows "Laptop" and "Monitor" give "Laptop, Monitor". A
            // missing or empty collection gives "". A null asset name appends the text "null".
            DynamicObjectCollection dynamicObjectCollection = assetApplyBill.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                dynamicObjectCollection.forEach(row -> {
                    String assetName = row.getString("asset_name");
                    if (sBuilder.length() > 0) {
                        sBuilder.append(", ");
                    }
                    sBuilder.append(assetName);
                });
            }
            dataModel.setValue("fld_assetnames_apply", sBuilder.toString(), index);
        }
    }

    /**
     * 初始化”待办任务”中”资产退库”（待接收）
     * 通过当前用户ID获取到“资产退库“单中BizStatus status(业务状态)为“已签收SIGNED”的单据并进行排序
     * 排序完成后，加载到已完成单据分录中
     */
    private void initFinishedDrawbackBill() {
        // Drawback bills whose bizstatus is SIGNED and whose applier is the current user are the
        // finished drawbacks. They are appended after the finished transfer rows.
        IFaBillDao assetDrawbackDao = FaBillDaoFactory.getInstance("fa_asset_drawback");
        IDataModel model = this.getModel();

        QFilter qApplier = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SIGNED.getValue());
        DynamicObject[] assetDrawbackBills = assetDrawbackDao.query(qApplier.and(qBizStatus));
        if (assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            // Newest first by applydate. As with the other sorts here, a bill with a null
            // applydate makes the comparator throw NullPointerException.
            Arrays.sort(assetDrawbackBills, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }
        if (assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            for (DynamicObject assetDrawbackBill : assetDrawbackBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_give_asset_back_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产退库单", "FaMyAssetScheduleMobFormPlugin_2", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetDrawbackBill.get("reason"), index);
                model.setValue("fld_billno_finished", assetDrawbackBill.get("billno"), index);
                model.setValue("fld_applydate_finished", assetDrawbackBill.get("applydate"), index);
                model.setValue("fld_pkid_finished", assetDrawbackBill.getPkValue(), index);
                // Sets fa_drawbackdetail_mob as the detail form id; it is the same form the
                // pending drawback entry opens in entryRowClick.
                model.setValue("fld_showformid_finished", "fa_drawbackdetail_mob", index);
            }
        }
    }

    /**
     * 初始化”待办任务”中”资产退库”（待发起）
     * 通过当前用户ID获取到“资产退库“单中BizStatus status(业务状态)为“已提交Submitted”的单据并进行排序
     * 排序完成后，加载到退库单分录中
     */
    private void initDoingDrawbackBill() {
        // Pending drawbacks are the current applier's bills with bizstatus SUBMITTED. They fill
        // entry_assetdrawback, whose rows open fa_drawbackdetail_mob.
        IFaBillDao drawbackDao = FaBillDaoFactory.getInstance("fa_asset_drawback");
        IDataModel dataModel = this.getView().getModel();

        QFilter qUser = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SUBMITTED.getValue());
        DynamicObject[] assetDrawbackBills = drawbackDao.query(qUser.and(qBizStatus));
        if (assetDrawbackBills != null && assetDrawbackBills.length > 0) {
            Arrays.sort(assetDrawbackBills, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }

        if (assetDrawbackBills == null || assetDrawbackBills.length <= 0) {
            return;
        }

        for(DynamicObject assetDrawback : assetDrawbackBills) {
            int index = dataModel.createNewEntryRow("entry_assetdrawback");
            // 退库单ID
            dataModel.setValue("fld_assetdrawbackid", assetDrawback.getPkValue(), index);
            // 原因
            dataModel.setValue("fld_reason_drawback", assetDrawback.get("reason"), index);
            // 申请日期
            dataModel.setValue("fld_applydate_drawback", assetDrawback.get("applydate"), index);
            // 资产名
            StringBuilder sBuilder = new StringBuilder();
            DynamicObjectCollection dynamicObjectCollection = assetDrawback.getDynamicObjectCollection("assetdrawbackentry");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                dynamicObjectCollection.forEach(row -> {
                    // The name is read through the row's realcard reference, so a row with no
                    // realcard throws NullPointerException before any name is appended.
                    String assetName = row.getDynamicObject("realcard").getString("assetname");
                    if (sBuilder.length() > 0) {
                        sBuilder.append(", ");
                    }
                    sBuilder.append(assetName);
                });
            }
            dataModel.setValue("fld_assetnames_drawback", sBuilder.toString(), index);
        }
    }

    /**
     * 初始化”待办任务”中”资产移交”（待接收）
     * 通过当前用户ID获取到“资产移交“单发送人或接收人为自己并且Bizstatus完成状态为”已签收SIGNED”的单据并进行排序
     * 排序完成后，加载到已完成单据分录中
     */
    private void initFinishedTransferBill() {
        // Finished transfers are SIGNED bills where the current user is either sender or receiver.
        IFaBillDao assetTransferDao = FaBillDaoFactory.getInstance("fa_asset_transfer");
        IDataModel model = this.getModel();

        Long currentUserId = ContextUtil.getUserId();
        QFilter qSender = new QFilter("sender", "=", currentUserId);
        QFilter qReceiver = new QFilter("receiver", "=", currentUserId);
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetTranfer.BizStatusEnum.SIGNED.getValue());
        // The sender and receiver conditions are or-ed inside one query, then and-ed with the
        // status filter. A bill where the user is both sender and receiver is therefore returned
        // once.
        DynamicObject[] assetTransferBills = assetTransferDao.query(qBizStatus.and(qSender.or(qReceiver)));
        if (assetTransferBills != null && assetTransferBills.length > 0) {
            Arrays.sort(assetTransferBills, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }
        if (assetTransferBills != null && assetTransferBills.length > 0) {
            for (DynamicObject assetTransferBill : assetTransferBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_asset_transfer_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产移交单", "FaMyAssetScheduleMobFormPlugin_3", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", assetTransferBill.get("reason"), index);
                model.setValue("fld_billno_finished", assetTransferBill.get("billno"), index);
                model.setValue("fld_applydate_finished", assetTransferBill.get("applydate"), index);
                model.setValue("fld_pkid_finished", assetTransferBill.getPkValue(), index);
                // Sets fa_assettransferbill_mob as the detail form id, so finished transfer rows
                // open the same detail form as the two pending transfer entries.
                model.setValue("fld_showformid_finished", "fa_assettransferbill_mob", index);
            }
        }
    }

    /**
     * 初始化”待办任务”中”资产移交”（待发起）
     * 获取Bizstatus完成状态为”等待发送SUBMITTED”的“资产移交“单并进行排序：
     * 接收人为当前用户的加载到接收分录，发送人为当前用户的加载到发起人分录
     */
    private void initDoingTransferBill() {
        // Fills two pending transfer entries from SUBMITTED bills. Bills received by the user go
        // to transfer_entry, whose rows the sign button acts on. Bills sent by the user go to
        // transfer_entry_applier, which can only be opened for viewing.
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_transfer");
        IDataModel dataModel = this.getView().getModel();

        QFilter qReceiver = new QFilter("receiver", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("bizstatus", "=", FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue());
        // The same status filter object is reused for both the receiver query here and the sender
        // query below.
        DynamicObject[] assetTransfers = dao.query(qReceiver, qBizStatus);
        if (assetTransfers != null && assetTransfers.length > 0) {
            Arrays.sort(assetTransfers, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }
        // Receiver-side rows record the sender in fld_applier. receiverKey is null, so no receiver
        // column is written for these rows.
        fillValueToDataModel(dataModel, assetTransfers, "transfer_entry", "fld_reason", "fld_applydate", "assettransferid", "lab_assetnames", null, "fld_applier");

        QFilter qApplier = new QFilter("sender", "=", ContextUtil.getUserId());
        DynamicObject[] assetTransferBySender = dao.query(qApplier, qBizStatus);
        if (assetTransferBySender != null && assetTransferBySender.length > 0) {
            Arrays.sort(assetTransferBySender, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }
        // Sender-side rows record the receiver in fld_receiver and pass null for applierKey, the
        // reverse of the call above.
        fillValueToDataModel(dataModel, assetTransferBySender, "transfer_entry_applier", "fld_reason_applier", "fld_applydate_applier", "assettransferid_applier", "lab_assetnames_applier", "fld_receiver", null);
    }


    /**
     * Finished requisitions are the current user's bills with billstatus C. They are sorted by
     * sign_date, and sign_date is also what the row shows as its date, unlike the other finished
     * rows, which show an apply date.
     */
    private void initFinishedReqBill() {
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_requisition");
        IDataModel model = this.getModel();

        DynamicObject[] reqBills = dao.query(new QFilter("req_user", "=", ContextUtil.getUserId()),
                new QFilter("billstatus", "=", "C"));
        if (reqBills != null && reqBills.length > 0) {
            Arrays.sort(reqBills, (a, b) -> b.getDate("sign_date").compareTo(a.getDate("sign_date")));
        }
        if (reqBills != null && reqBills.length > 0) {
            for (DynamicObject reqBill : reqBills) {
                int index = model.createNewEntryRow("entryentity_finished");
                model.setValue("fld_picicon_finished", "/icons/mobile/label/label_asset_order_32_32.png", index);
                model.setValue("fld_billname_finished", ResManager.loadKDString("资产领用单", "FaMyAssetScheduleMobFormPlugin_4", "fi-fa-formplugin", new Object[0]), index);
                model.setValue("fld_reason_finished", reqBill.get("apply_reason"), index);
                model.setValue("fld_billno_finished", reqBill.get("billno"), index);
                model.setValue("fld_applydate_finished", reqBill.get("sign_date"), index);
                model.setValue("fld_pkid_finished", reqBill.getPkValue(), index);
                // The detail form id fa_asset_req_mob matches the form opened for pending
                // requisition rows in req_entry.
                model.setValue("fld_showformid_finished", "fa_asset_req_mob", index);
            }
        }
    }

    /**
     * “待办任务”-“待发起”-“资产领用”
     * 显示有领用人为当前用户，单据状态为已提交的所有资产领用单的数据
     */
    private void initDoingReqBill() {

        // Pending requisitions are status B bills of the current user, sorted newest first by
        // operate_date. Their rows fill req_entry, the entry the audit button acts on.
        IFaBillDao dao = FaBillDaoFactory.getInstance("fa_asset_requisition");
        IDataModel dataModel = this.getModel();

        QFilter qApplier = new QFilter("req_user", "=", ContextUtil.getUserId());
        QFilter qBizStatus = new QFilter("billstatus", "=", "B");
        DynamicObject[] reqBills = dao.query(qApplier,qBizStatus);
        if (reqBills != null && reqBills.length > 0) {
            Arrays.sort(reqBills, (a, b) -> b.getDate("operate_date").compareTo(a.getDate("operate_date")));
        }
        if (reqBills == null || reqBills.length <= 0) {
            return;
        }

        // Rows are appended in the sorted order, so the newest requisition gets the lowest row
        // index.
        Arrays.stream(reqBills).forEach(reqBill->{
            int index = dataModel.createNewEntryRow("req_entry");
            // 原因
            dataModel.setValue("req_reason", reqBill.getString("apply_reason"), index);
            // 申请日期
            dataModel.setValue("req_applydate", reqBill.getDate("operate_date"), index);

            // The primary key stored here is read back both by signReqBill and by the row-click
            // handler.
            dataModel.setValue("reqbillpk", reqBill.getPkValue(), index);
            // 资产名
            StringBuilder sBuilder = new StringBuilder();
            DynamicObjectCollection dynamicObjectCollection = reqBill.getDynamicObjectCollection("entryentity");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                dynamicObjectCollection.forEach(row -> {
                    // The asset name comes from the real_card reference on each requisition entry
                    // row, joined with ", " as in the other entries.
                    String assetName = row.getDynamicObject("real_card").getString("assetname");
                    if (sBuilder.length() > 0) {
                        sBuilder.append(", ");
                    }
                    sBuilder.append(assetName);
                });
            }
            dataModel.setValue("req_assetname", sBuilder.toString(), index);
        });

    }

    /**
     * Shared filler for both transfer entries. receiverKey and applierKey choose which counterpart
     * column is written; null or blank skips that column. Each array element becomes one appended
     * row, in array order.
     */
    private void fillValueToDataModel(IDataModel dataModel, DynamicObject[] assetTransfers, String entityKey, String reasonKey, String applyDateKey, String assetTransferIdKey, String assetNamesKey, String receiverKey, String applierKey) {
        // A null or empty array adds nothing, which keeps the two callers free of their own
        // guards.
        if (assetTransfers == null || assetTransfers.length <= 0) {
            return;
        }
        Arrays.stream(assetTransfers).forEach(assetTransfer -> {
            int index = dataModel.createNewEntryRow(entityKey);
            // 原因
            dataModel.setValue(reasonKey, assetTransfer.getString("reason"), index);
            // 申请日期
            dataModel.setValue(applyDateKey, assetTransfer.getDate("applydate"), index);
            // 移交单ID
            dataModel.setValue(assetTransferIdKey, assetTransfer.getPkValue(), index);
            // 接收人
            if (receiverKey !=null && !receiverKey.trim().equals("")) {
                // Stores the primary key of the bill's receiver reference, not its display text. A
                // bill without a receiver throws NullPointerException at this point.
                dataModel.setValue(receiverKey, assetTransfer.getDynamicObject("receiver").getPkValue(), index);
            }
            // 发起人
            if (applierKey != null && !applierKey.trim().equals("")) {
                // Mirrors the receiver branch for the sender reference; only the receiver-side
                // call passes a key for this column.
                dataModel.setValue(applierKey, assetTransfer.getDynamicObject("sender").getPkValue(), index);
            }
            // 资产名称
            StringBuilder sBuilder = new StringBuilder();
            DynamicObjectCollection dynamicObjectCollection = assetTransfer.getDynamicObjectCollection("assettransferentry");
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                dynamicObjectCollection.forEach(row -> {
                    // Names come from each transfer entry row's realcard reference, joined with ",
                    // ", so rows "Desk" and "Chair" give "Desk, Chair".
                    String assetName = row.getDynamicObject("realcard").getString("assetname");
                    if (sBuilder.length() > 0) {
                        sBuilder.append(", ");
                    }
                    sBuilder.append(assetName);
                });
            }
            dataModel.setValue(assetNamesKey, sBuilder.toString(), index);
        });
    }

    /**
     * 初始化”我的资产”-“统计显示”-“待办任务“-”待发起”-”资产维修“
     * 查询条件：申请人为当前用户，单据状态为已提交
     */
    private void initDoingRepairApplyBill() {
        // Pending repair requests are the current applier's status B bills. They are loaded last
        // in afterCreateNewData, after the count label has already been set, which does not matter
        // because the count does not read these rows.
        IFaBillDao assetRepairDao = FaBillDaoFactory.getInstance("fa_apply_repair");
        IDataModel model = this.getModel();

        QFilter qApplier = new QFilter("applier", "=", ContextUtil.getUserId());
        QFilter qBillStatus = new QFilter("billstatus", "=", BillStatus.B.toString());
        // The status and applier filters are passed as separate arguments.
        DynamicObject[] repairApplyBills = assetRepairDao.query(qBillStatus, qApplier);
        if (repairApplyBills != null && repairApplyBills.length > 0) {
            Arrays.sort(repairApplyBills, (a, b) -> b.getDate("applydate").compareTo(a.getDate("applydate")));
        }
        if (repairApplyBills != null && repairApplyBills.length > 0) {
            for (DynamicObject repairApply : repairApplyBills) {
                int index = model.createNewEntryRow("entry_assetrepair");
                // The key is read through the "id" field rather than getPkValue(); entryRowClick
                // passes it as the bill id to fa_repairdetail_mobile.
                model.setValue("fld_assetrepairid", repairApply.get("id"), index);
                model.setValue("fld_applydate_repair", repairApply.get("applydate"), index);
                model.setValue("fld_reason_repair", repairApply.get("reason"), index);

                StringBuilder sBuilder = new StringBuilder();
                DynamicObjectCollection dynamicObjectCollection = repairApply.getDynamicObjectCollection("entryentity");
                if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                    dynamicObjectCollection.forEach(row -> {
                        String assetName = row.getDynamicObject("realcard").getString("assetname");
                        if (sBuilder.length() > 0) {
                            sBuilder.append(", ");
                        }
                        sBuilder.append(assetName);
                    });
                }
                // This call goes through this.getModel(), the same model held in the local
                // variable model.
                this.getModel().setValue("fld_assetnames_repair", sBuilder.toString(), index);
            }
        }
    }

    /**
     * Reads the primary key from the tapped row of whichever card entry fired the event and opens
     * the matching detail form. Any other entry key is ignored.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The event's row index is used to read field values from the same entry the event came
        // from.
        int selectedRowIndex = evt.getRow();
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            switch (entryKey) {
                case "transfer_entry_applier" : {
                    showBillDetailForm(this.getView(), "fa_assettransferbill_mob", getModel().getValue("assettransferid_applier",selectedRowIndex));
                    break;
                }
                case "transfer_entry" : {
                    showBillDetailForm(this.getView(), "fa_assettransferbill_mob", getModel().getValue("assettransferid",selectedRowIndex));
                    break;
                }
                case "entryentity_finished" : {
                    // For the shared finished entry, the form id comes from the row itself,
                    // because apply, drawback, transfer and requisition rows each open a different
                    // detail form.
                    showBillDetailForm(this.getView(), (String) getModel().getValue("fld_showformid_finished",selectedRowIndex), getModel().getValue("fld_pkid_finished",selectedRowIndex));
                    break;
                }
                case "entry_assetdrawback" : {
                    showBillDetailForm(this.getView(), "fa_drawbackdetail_mob", getModel().getValue("fld_assetdrawbackid", selectedRowIndex));
                    break;
                }
                case "entry_assetapply" : {
                    showBillDetailForm(this.getView(), "fa_assetapply_detail", getModel().getValue("fld_assetapplyid", selectedRowIndex));
                    break;
                }
                case "req_entry" : {
                    showBillDetailForm(this.getView(), "fa_asset_req_mob", getModel().getValue("reqbillpk", selectedRowIndex));
                    break;
                }
                case "entry_assetrepair" : {
                    showBillDetailForm(this.getView(), "fa_repairdetail_mobile", getModel().getValue("fld_assetrepairid", selectedRowIndex));
                    break;
                }
                default: break;
            }
        }
    }

    /**
     * Opens formId as a floating mobile form and passes the bill key as the "id" custom parameter.
     * A close callback registers this plugin, so closedCallBack runs once the detail form is
     * dismissed.
     */
    private void showBillDetailForm(IFormView thisFormView, String formId, Object billPKId) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("id", billPKId);
        // closedCallBack does not check the "showformdetail" action id; it acts on the returned
        // data alone.
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));

        getView().showForm(showParameter);
    }

    /**
     * Only a ReturnDataBean carrying ActionCode.Close triggers a reaction. Then this form passes
     * Update to its own parent and closes, so a whole stack of forms can unwind in one step. Any
     * other return data, including null, leaves this form open and its rows as they are.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object data = closedCallBackEvent.getReturnData();
        if (data instanceof ReturnDataBean) {
            ReturnDataBean returnDataBean = (ReturnDataBean) data;
            if (returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Close) {
                getView().returnDataToParent(new ReturnDataBean(ReturnDataBean.ActionCode.Update));
                getView().close();
            }
        }
    }
}
