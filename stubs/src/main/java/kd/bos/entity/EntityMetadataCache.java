/* Stand-in for the host platform: the types of entities, from the metadata. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entityName) {
        return new DynamicObjectType(Meta.entity(entityName));
    }
}
