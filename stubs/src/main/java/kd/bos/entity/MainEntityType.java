/* Stand-in for the host platform: the type of an entity's main objects. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(Meta meta) {
        super(meta);
    }

    /** A new, empty object of the entity. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    /** The fields of the entity and its entries, by key. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** The main org field, as the metadata names it ("mainOrg"). */
    public String getMainOrg() {
        return getMeta().getString("mainOrg");
    }
}
