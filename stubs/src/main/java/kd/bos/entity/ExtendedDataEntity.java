/* Stand-in for the host platform: a data object being built, with its place. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Sets a field; "x_id" sets the reference x by its id. */
    public void setValue(String key, Object value) {
        dataEntity.set(key.endsWith("_id") ? key.substring(0, key.length() - 3) : key, value);
    }
}
