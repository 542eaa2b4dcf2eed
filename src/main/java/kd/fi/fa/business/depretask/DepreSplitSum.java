package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Splits a period's depreciation again: each card's depreciation amount of the period (the entries
 * of the fa_depre bill in force) is shared out over the rows of the card's split set-up (fa_depresplitsetup) in force in
 * that period, by their percent; the shares replace the period's split details
 * (fa_depre_splitdetail). A set-up whose percents do not add up to 100 stops the split.
 */
public class DepreSplitSum {
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /** Splits every card's depreciation of the period again. */
    public void repairDepreSplit(Long orgId, Long depreuseId, Long periodId) {
        split(orgId, depreuseId, periodId, false);
    }

    /** Splits again only the cards whose set-up shares to more than one row. */
    public void repairDepreSplit4Multi(Long orgId, Long depreuseId, Long periodId) {
        split(orgId, depreuseId, periodId, true);
    }

    /**
     * Every card is worked out before anything is written, so a set-up that does not add up to 100
     * throws before the delete and leaves all split details as they were.
     */
    private void split(Long orgId, Long depreuseId, Long periodId, boolean multiOnly) {
        List<DynamicObject> details = new ArrayList<>();
        List<Long> cards = new ArrayList<>();
        QFilter[] depreFilters = { new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("period", "=", periodId) };
        // The bill in force is the newest audited one, as the depreciation page reads it.
        DynamicObject inForce = null;
        // Only audited bills count (auditor not 0), and the newest by createtime wins. A bill
        // without a createtime is kept only while no dated bill has been seen. On equal times the
        // first one read stays.
        for (DynamicObject bill : QueryServiceHelper.query("fa_depre", "id,createtime", new QFilter[] { depreFilters[0],
                depreFilters[1], depreFilters[2], new QFilter("auditor", "!=", 0L) })) {
            java.util.Date created = bill.getDate("createtime");
            if (inForce == null || created != null && (inForce.getDate("createtime") == null || inForce.getDate("createtime").before(created))) {
                inForce = bill;
            }
        }
        // Each row is one entry of the bill in force. With no audited bill the query is by id 0.
        for (DynamicObject card : QueryServiceHelper.query("fa_depre", "entryentity.realcard,entryentity.depreamount",
                new QFilter[] { new QFilter("id", "=", inForce == null ? 0L : inForce.getPkValue()) })) {
            long realCardId = card.getLong("entryentity.realcard");
            DynamicObject setup = setupOf(orgId, depreuseId, periodId, realCardId);
            DynamicObjectCollection rows = setup == null ? new DynamicObjectCollection() : setup.getDynamicObjectCollection("assentry");
            // A card with no set-up, or with an empty one, is skipped and is not added to cards,
            // so its old details stay. In multi-only mode, set-ups with one row are skipped too.
            if (rows.isEmpty() || multiOnly && rows.size() < 2) {
                continue;
            }
            BigDecimal percents = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                percents = percents.add((BigDecimal) row.get("percent"));
            }
            // compareTo ignores scale, so 100.00 passes as 100.
            if (percents.compareTo(HUNDRED) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片%1$s的分摊比例合计为%2$s，不是100。",
                        "DepreSplitSum_0", "fi-fa-business"), setup.getString("realcard.number"), percents.stripTrailingZeros().toPlainString()));
            }
            BigDecimal amount = (BigDecimal) card.get("entryentity.depreamount");
            BigDecimal rest = amount;
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal percent = (BigDecimal) rows.get(i).get("percent");
                // Each share is rounded to 2 places, half up, and the last row takes what is left
                // so the shares add up to the amount exactly. For example, 10.00 at 33/33/34 gives
                // 3.30, 3.30 and 3.40.
                BigDecimal share = i == rows.size() - 1 ? rest
                        : amount.multiply(percent).divide(HUNDRED, 2, RoundingMode.HALF_UP);
                rest = rest.subtract(share);
                DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_depre_splitdetail"));
                detail.set("org", orgId);
                detail.set("depreuse", depreuseId);
                detail.set("period", periodId);
                detail.set("realcard", realCardId);
                detail.set("orgduty", rows.get(i).getLong("orgduty_id"));
                detail.set("setupentry", rows.get(i).getPkValue());
                detail.set("percent", percent);
                detail.set("amount", share);
                details.add(detail);
            }
            cards.add(realCardId);
        }
        // Only the split cards' details are deleted, and only after the loop has finished.
        DeleteServiceHelper.delete("fa_depre_splitdetail", new QFilter[] { depreFilters[0], depreFilters[1],
                depreFilters[2], new QFilter("realcard", "in", cards) });
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /** The card's set-up in force in the period: the one with the latest begin period up to it. */
    private DynamicObject setupOf(Long orgId, Long depreuseId, Long periodId, long realCardId) {
        // Set-ups whose period range holds the period; of these the one with the largest begin
        // period id wins, and on a tie the first loaded stays.
        DynamicObject[] setups = BusinessDataServiceHelper.load("fa_depresplitsetup", "id", new QFilter[] {
                new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId),
                new QFilter("realcard", "=", realCardId), new QFilter("beginperiod", "<=", periodId),
                new QFilter("endperiod", ">=", periodId) });
        DynamicObject latest = null;
        for (DynamicObject s : setups) {
            if (latest == null || s.getLong("beginperiod_id") > latest.getLong("beginperiod_id")) {
                latest = s;
            }
        }
        return latest;
    }
}
