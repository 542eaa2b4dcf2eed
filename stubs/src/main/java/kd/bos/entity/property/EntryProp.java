/* Stand-in for the host platform: an entry of an entity, with the type of its rows. */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.host.Meta;

public class EntryProp extends DynamicProperty {
    private final Meta entry;

    public EntryProp(Meta entry) {
        this.entry = entry;
    }

    @Override
    public String getName() {
        return entry.id;
    }

    @Override
    protected JSONObject definition() {
        return entry.json;
    }

    public kd.bos.dataentity.metadata.IDataEntityType getItemType() {
        return getDynamicCollectionItemPropertyType();
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return new EntryType(entry);
    }
}
