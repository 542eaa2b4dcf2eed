/* Stand-in for the host platform: a condition of a code rule: the property equals the value (an id for references). */
package kd.bos.coderule.api;

public class ConditionEntryInfo {
    private final String property;
    private final String value;

    public ConditionEntryInfo(String property, String value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getValue() {
        return value;
    }
}
