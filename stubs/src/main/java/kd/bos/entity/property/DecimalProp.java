/* Stand-in for the host platform: a decimal field, with its scale. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class DecimalProp extends FieldProp {
    public DecimalProp(Meta.Field field) {
        super(field);
    }

    public int getScale() {
        return field.def.getIntValue("scale");
    }
}
