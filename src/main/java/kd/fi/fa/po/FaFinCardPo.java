package kd.fi.fa.po;

/**
 * A financial card, as far as its real card, depreciation method and number.
 */
public class FaFinCardPo {
    /**
     * Ids are boxed, so null means not set.
     */
    private Long realcardId;
    private Long depremethodId;
    /**
     * The financial card's own number.
     */
    private String number;

    public Long getRealcardId() {
        return realcardId;
    }

    public void setRealcardId(Long realcardId) {
        this.realcardId = realcardId;
    }

    public Long getDepremethodId() {
        return depremethodId;
    }

    public void setDepremethodId(Long depremethodId) {
        this.depremethodId = depremethodId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
