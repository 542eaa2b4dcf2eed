package kd.fi.fa.opplugin.requisition;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The audit operation of fa_asset_requisition: the requisitioner signs a submitted requisition;
 * the bill is audited (billstatus C) and the day of signing is stamped as its sign_date.
 */
public class AssetRequisitionAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Bills are handled in order, and any bill not in status B throws, which ends the whole
        // operation at that bill.
        for (DynamicObject bill : e.getDataEntities()) {
            // Only status B (submitted) may be signed.
            if (!"B".equals(bill.getString("billstatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("领用单%s不是待签收状态。", "AssetRequisitionAuditOp_0",
                        "fi-fa-opplugin"), bill.getString("billno")));
            }
            bill.set("billstatus", "C");
            // The server's current time, with the time of day included.
            bill.set("sign_date", new Date());
            // Each bill is saved on its own.
            SaveServiceHelper.save(new DynamicObject[] { bill });
        }
    }
}
