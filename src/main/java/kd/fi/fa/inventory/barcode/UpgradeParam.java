package kd.fi.fa.inventory.barcode;

import java.util.List;

/**
 * What a barcode upgrade ran on, kept in its log: the org (0 for all), the picked cards, the type
 * (A: cards without a barcode) and whether it ran in fast mode.
 */
public class UpgradeParam {
    /**
     * 0 stands for all orgs, not an org id.
     */
    private long org;
    /**
     * Kept as given, without a copy.
     */
    private List<Long> cards;
    /**
     * "A" selects the cards without a barcode.
     */
    private String type;
    private boolean fast;

    public UpgradeParam(long org, List<Long> cards, String type, boolean fast) {
        this.org = org;
        this.cards = cards;
        this.type = type;
        this.fast = fast;
    }

    public long getOrg() {
        return org;
    }

    public List<Long> getCards() {
        return cards;
    }

    public String getType() {
        return type;
    }

    public boolean isFast() {
        return fast;
    }
}
