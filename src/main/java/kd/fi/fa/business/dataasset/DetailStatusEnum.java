package kd.fi.fa.business.dataasset;

/**
 * The status of a data asset's detail row: in effect or no longer.
 */
public enum DetailStatusEnum {
    /**
     * Stored as "1" and "0", not as the names.
     */
    ENABLE("1"), DISABLE("0");

    private final String value;

    DetailStatusEnum(String value) {
        this.value = value;
    }

    /** The stored value. */
    public String getValue() {
        return value;
    }
}
