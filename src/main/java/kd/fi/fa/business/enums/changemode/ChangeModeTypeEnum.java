package kd.fi.fa.business.enums.changemode;

/**
 * The type of a change mode (fa_changemode.type): reducing or adding assets.
 */
public enum ChangeModeTypeEnum {
    /**
     * Stored codes: "0" for reduce, "1" for add.
     */
    REDUCE("0"), ADD("1");

    private final String value;

    ChangeModeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
