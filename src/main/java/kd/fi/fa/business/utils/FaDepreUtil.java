package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Depreciation helpers.
 */
public class FaDepreUtil {

    /** Whether the period's depreciation (with later periods' too) has made a voucher. */
    public static boolean hasVoucher(Object orgId, Object depreuseId, Object periodId, boolean withLater) {
        // With withLater, later means a period id that is greater or equal.
        return QueryServiceHelper.exists("fa_depre", new QFilter[] { new QFilter("org", "=", orgId),
                new QFilter("depreuse", "=", depreuseId), new QFilter("period", withLater ? ">=" : "=", periodId),
                new QFilter("isvoucher", "=", true) });
    }
}
