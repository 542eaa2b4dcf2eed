/* Stand-in for the host platform: the types of entities, from the metadata. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return new MainEntityType(Meta.entity(entityName));
    }
}
