/* Stand-in for the host platform: a field of an entity, over its metadata ("importable" defaults to true). */
package kd.bos.entity.property;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Meta;

public class FieldProp extends DynamicProperty {
    protected final Meta.Field field;

    public FieldProp(Meta.Field field) {
        this.field = field;
    }

    @Override
    public String getName() {
        return field.key;
    }

    @Override
    protected JSONObject definition() {
        return field.def;
    }

    public boolean isImportable() {
        return !Boolean.FALSE.equals(field.def.getBoolean("importable"));
    }
}
