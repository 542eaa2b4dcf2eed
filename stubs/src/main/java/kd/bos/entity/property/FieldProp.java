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

    /** The Java type of the field's values. */
    public Class<?> getPropertyType() {
        switch (String.valueOf(field.type)) {
        case "date":
            return java.util.Date.class;
        case "decimal":
        case "amount":
            return java.math.BigDecimal.class;
        case "boolean":
            return Boolean.class;
        case "integer":
            return Integer.class;
        case "long":
            return Long.class;
        default:
            return field.ref != null ? Long.class : String.class;
        }
    }

    public boolean isImportable() {
        return !Boolean.FALSE.equals(field.def.getBoolean("importable"));
    }
}
