/* Stand-in for the host platform: a field of an entity, over its metadata. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.Meta;

public class FieldProp implements IDataEntityProperty {
    protected final Meta.Field field;

    public FieldProp(Meta.Field field) {
        this.field = field;
    }

    @Override
    public String getName() {
        return field.key;
    }
}
