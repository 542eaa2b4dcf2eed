package kd.fi.fa.business.depretask;

/**
 * The status of a depreciation run, as the depreciation log stores it.
 */
public enum DepreStatusEnum2 {
    /**
     * Codes A to F as stored in the depreciation log; changing one breaks the mapping of stored
     * rows.
     */
    INIT("A"), DOING("B"), SUC("C"), FAI("D"), INTERRUPT("E"), NEED_RE_DEPRE("F");

    private final String value;

    DepreStatusEnum2(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The status of this stored value, or null. */
    public static DepreStatusEnum2 fromString(String value) {
        for (DepreStatusEnum2 s : values()) {
            if (s.value.equals(value)) {
                return s;
            }
        }
        return null;
    }
}
