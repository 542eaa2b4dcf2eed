/* Stand-in for the host platform: a property of an entity. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    /** The entry the property belongs to, or null for a header property. */
    default IDataEntityProperty getParent() {
        return null;
    }

    /** The caption; the stand-in's default is the key. */
    default LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
