/* Stand-in for the host platform: a base-data field; setting its entity makes it refer there. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class BasedataProp extends FieldProp implements IBasedataField {
    public BasedataProp(Meta.Field field) {
        super(field);
    }

    public void setBaseEntityId(String entityId) {
        field.ref = entityId;
    }

    /**
     * This stub ignores the type, unlike the host platform, whose getComplexType returns it.
     */
    public void setComplexType(DynamicObjectType type) {
    }

    /** The type of the referenced base data. */
    @Override
    public DynamicObjectType getComplexType() {
        return new kd.bos.entity.BasedataEntityType(Meta.entity(field.ref));
    }
}
