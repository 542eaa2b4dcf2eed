/*
 * Fills five count labels with the current user's unfinished asset business when the form's data
 * is created. The counts cover applications in bill status A or B, transfers and drawbacks in
 * SUBMITTED or TEMPORARY business status, stock counts, and repairs. FapUtils does all the
 * counting; this class only turns each count into its label's text.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;

import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.utils.FapUtils;

public class FaAssetFlowInfoWidgetPlugin extends AbstractFormPlugin {
    /** 申请中 */
    private static final String LAB_APPLY_CNT = "lab_apply_cnt";
    /** 退库中 */
    private static final String LAB_DRAWBACK_CNT = "lab_drawback_cnt";
    /** 调拨中 */
    private static final String LAB_TRANSFER_CNT = "lab_transfer_cnt";
    /** 盘点中 */
    private static final String LAB_INVENTORY_CNT = "lab_inventory_cnt";
    /** 维修中 */
    private static final String LAB_REPAIRING = "lab_repairing_cnt";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Counts are loaded once, when new data is created; nothing else in this class refreshes
        // them.
        this.loadDoingData();
    }

    private void loadDoingData() {
        // The same user id is used for all five counts.
        Long userId = ContextUtil.getUserId();
        // 申请中
        int assetApplyCount = FapUtils.findFaAssetApplyByApplyerIdAndBillStatus(userId, BillStatus.A, BillStatus.B);
        // 调拨中
        int assetTransferCount = FapUtils.findFaAssetTransferByApplyerIdAndBizStatus(userId, FaAssetTranfer.BizStatusEnum.SUBMITTED, FaAssetTranfer.BizStatusEnum.TEMPORARY);
        // 退库中
        int assetDrawbackCount = FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus(userId, FaAssetDrawback.BizStatusEnum.SUBMITTED, FaAssetDrawback.BizStatusEnum.TEMPORARY);
        // 盘点中
        int assetInventoryCount = FapUtils.getInventoryCount(userId);
        // 维修中
        int assetRepairingCount = FapUtils.countFaAssetRepairingByApplyerIdAndBizStatus(userId);

        Label labelAp = this.getView().getControl(LAB_APPLY_CNT);
        // Each count is shown as its decimal text, so no matching bills shows "0".
        labelAp.setText(String.valueOf(assetApplyCount));
        Label labelTr = this.getView().getControl(LAB_TRANSFER_CNT);
        labelTr.setText(String.valueOf(assetTransferCount));
        Label labelDb = this.getView().getControl(LAB_DRAWBACK_CNT);
        labelDb.setText(String.valueOf(assetDrawbackCount));
        Label labelIt = this.getView().getControl(LAB_INVENTORY_CNT);
        labelIt.setText(String.valueOf(assetInventoryCount));
        Label labelRepairing = this.getView().getControl(LAB_REPAIRING);
        labelRepairing.setText(String.valueOf(assetRepairingCount));
    }
}
