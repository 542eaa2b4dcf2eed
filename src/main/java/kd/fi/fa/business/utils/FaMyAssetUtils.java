/*
 * Counts a user's in-progress asset bills over five bill types by summing five separate queries,
 * each filtered on the user's field of that bill and its submitted status.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;

/**
 * The asset bills of a user.
 */
public class FaMyAssetUtils {

    /**
     * The user's bills in progress: transfers submitted to or by the user, submitted drawbacks,
     * and submitted applications, requisitions and repair applications.
     */
    public static int findInDoingMyAssetBillsCountByUserId(Long userId) {
        String submitted = FaAssetTranfer.BizStatusEnum.SUBMITTED.getValue();
        // A transfer counts when the user is its receiver or its sender; a transfer with the user
        // as both is one row, so it is counted once.
        QFilter transfer = new QFilter("receiver", "=", userId).or(new QFilter("sender", "=", userId));
        // Transfers and drawbacks test their own bizstatus value, and the other three test
        // billstatus B; e.g. two transfers, one drawback and three requisitions give 6.
        return count("fa_asset_transfer", transfer, new QFilter("bizstatus", "=", submitted))
                + count("fa_asset_drawback", new QFilter("applier", "=", userId),
                        new QFilter("bizstatus", "=", FaAssetDrawback.BizStatusEnum.SUBMITTED.getValue()))
                + count("fa_asset_apply", new QFilter("applyuser", "=", userId), new QFilter("billstatus", "=", "B"))
                + count("fa_asset_requisition", new QFilter("req_user", "=", userId), new QFilter("billstatus", "=", "B"))
                + count("fa_apply_repair", new QFilter("applier", "=", userId), new QFilter("billstatus", "=", "B"));
    }

    private static int count(String entity, QFilter... filters) {
        // Loads every matching id and takes the list size.
        return QueryServiceHelper.query(entity, "id", filters).size();
    }
}
