/* Stand-in for the host platform: an entry of an entity, with the type of its rows. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class EntryProp implements IDataEntityProperty {
    private final Meta entry;

    public EntryProp(Meta entry) {
        this.entry = entry;
    }

    @Override
    public String getName() {
        return entry.id;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new DynamicObjectType(entry);
    }
}
