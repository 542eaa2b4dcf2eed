/* Stand-in for the host platform: a part of a code rule: a constant, the date, a serial or a field's value. */
package kd.bos.coderule.api;

public class CodeRuleEntryInfo {
    public static final String CONSTANT = "1", DATE = "2", SERIAL = "3", FIELD = "4";
    private final String attributeType;
    private final String value;
    private final String valueAtribute;
    private final int length;
    private final int seed;

    public CodeRuleEntryInfo(String attributeType, String value, String valueAtribute, int length, int seed) {
        this.attributeType = attributeType;
        this.value = value;
        this.valueAtribute = valueAtribute;
        this.length = length;
        this.seed = seed;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public String getValue() {
        return value;
    }

    /** The field path of a field part. */
    public String getValueAtribute() {
        return valueAtribute;
    }

    public int getLength() {
        return length;
    }

    public int getSeed() {
        return seed;
    }
}
