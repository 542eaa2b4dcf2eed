/* Stand-in for the host platform: the type of a data object, over the entity's metadata. */
package kd.bos.dataentity.entity;

import kd.bos.host.Meta;

public class DynamicObjectType {
    private final Meta meta;

    public DynamicObjectType(Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }
}
