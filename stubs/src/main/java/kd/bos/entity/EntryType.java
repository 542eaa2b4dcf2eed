/* Stand-in for the host platform: the type of an entry's rows. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class EntryType extends DynamicObjectType {
    public EntryType(Meta meta) {
        super(meta);
    }
}
