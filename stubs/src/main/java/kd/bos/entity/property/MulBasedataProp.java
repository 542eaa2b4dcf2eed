/* Stand-in for the host platform: a multi-valued base-data field. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Meta;

public class MulBasedataProp extends FieldProp implements IBasedataField {
    public MulBasedataProp(Meta.Field field) {
        super(field);
    }

    @Override
    public DynamicObjectType getComplexType() {
        return new BasedataEntityType(Meta.entity(field.ref));
    }
}
