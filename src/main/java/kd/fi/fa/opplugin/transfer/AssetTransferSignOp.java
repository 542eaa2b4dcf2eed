/*
 * Signs asset transfers. For each bill it checks that the bill is submitted and that the current
 * user is its receiver. It then gives every card on the bill's entry rows to the receiver and
 * marks the bill audited and signed. A failed check throws at that bill and stops the loop, so
 * later bills are not reached.
 */
package kd.fi.fa.opplugin.transfer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.common.util.ContextUtil;

/**
 * The sign operation of fa_asset_transfer: the receiver signs a submitted transfer; the bill is
 * audited (billstatus C, bizstatus SIGNED) and its cards pass to the receiver.
 */
public class AssetTransferSignOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            // The status check comes before the receiver check, so a bill already signed reports
            // its status even to its receiver.
            if (!FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue().equals(bill.getString("bizstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("移交单%s不是待签收状态。", "AssetTransferSignOp_0",
                        "fi-fa-opplugin"), bill.getString("billno")));
            }
            // getLong returns a primitive long, so the Long user id is unboxed and the two are
            // compared by value, not by reference.
            if (bill.getLong("receiver_id") != ContextUtil.getUserId()) {
                throw new KDBizException(String.format(ResManager.loadKDString("只有接收人才能签收移交单%s。", "AssetTransferSignOp_1",
                        "fi-fa-opplugin"), bill.getString("billno")));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("assettransferentry")) {
                DynamicObject card = row.getDynamicObject("realcard");
                // The card's user becomes the receiver, set by id, and each card is saved as soon
                // as it changes.
                card.set("headuseperson", bill.getLong("receiver_id"));
                SaveServiceHelper.save(new DynamicObject[] { card });
            }
            // The bill is saved only after all of its cards.
            bill.set("billstatus", "C");
            bill.set("bizstatus", FaAssetTranfer.BizStatusEnum.SIGNED.getValue());
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
    }
}
