/* Stand-in for the host platform: a dimension of a flex field. */
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {
    private final LocaleString name;
    private final String valueType;

    public FlexProperty(LocaleString name, String valueType) {
        this.name = name;
        this.valueType = valueType;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValueType() {
        return valueType;
    }
}
