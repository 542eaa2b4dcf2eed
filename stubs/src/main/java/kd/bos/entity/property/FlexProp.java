/* Stand-in for the host platform: a flex field; the stand-in's metadata has none. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class FlexProp extends FieldProp {
    public FlexProp(Meta.Field field) {
        super(field);
    }

    public int getFlexTypeId() {
        return field.def.getIntValue("flexTypeId");
    }
}
