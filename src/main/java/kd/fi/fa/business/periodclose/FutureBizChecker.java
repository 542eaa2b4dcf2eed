package kd.fi.fa.business.periodclose;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;

/**
 * Looks for business on cards from a date on: a financial card version of the card that begins in
 * a period starting on that date or later (after it, when the date is compared as an end date).
 */
public class FutureBizChecker {
    private final Object orgId;
    private final Set<Object> realCardIds;
    private final Date beginDate;
    /**
     * True compares the period begin date strictly (>), false with >=.
     */
    private boolean compDate4EndDate = true;

    public FutureBizChecker(Object mainBill, Object orgId, Set<Object> realCardIds, Date beginDate, BusyTypeDetailEnum type) {
        this.orgId = orgId;
        this.realCardIds = realCardIds;
        this.beginDate = beginDate;
    }

    public void setCompDate4EndDate(boolean compDate4EndDate) {
        this.compDate4EndDate = compDate4EndDate;
    }

    /** The numbers of the cards with later business, or empty. */
    public Optional<String> check() {
        // With the default, passing a period's end date finds only periods that begin after it;
        // with false, the date itself counts.
        QFilter[] filters = { new QFilter("org", "=", orgId), new QFilter("realcard", "in", realCardIds),
                new QFilter("bizperiod.begindate", compDate4EndDate ? ">" : ">=", beginDate) };
        // Numbers are sorted, without duplicates, and joined by commas, for example "C001,C002".
        String numbers = QueryServiceHelper.query("fa_card_fin", "realcard.number", filters, "realcard.number").stream()
                .map(r -> r.getString("realcard.number")).distinct().collect(Collectors.joining(","));
        // Empty when no financial card matches.
        return numbers.isEmpty() ? Optional.empty() : Optional.of(numbers);
    }
}
