/*
 * Stand-in for the host platform: a data object. Keys are case-insensitive; a reference reads as
 * the referenced object (loaded when first read) and "x_id" as its id; dotted paths follow
 * references; an entry not set reads as no rows, a decimal as 0, a boolean as false, a text as "". An object without a type is a
 * plain row of a query.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new HashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    private final DataEntityState state = new DataEntityState();

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    private Meta.Field ref(String key) {
        Meta.Field f = type == null || type.getMeta() == null ? null : type.getMeta().field(key);
        return f != null && f.isRef() ? f : null;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** The stored value: a reference's id, not the object. */
    public Object raw(String key) {
        return values.get(key.toLowerCase());
    }

    public Object get(String key) {
        String k = key.toLowerCase();
        Meta.Field f = ref(k);
        if (f != null) {
            Object id = values.get(k);
            if (id == null || Long.valueOf(0L).equals(id)) {
                return null;
            }
            DynamicObject r = refs.get(k);
            if (r == null) {
                r = Store.load(Meta.entity(f.ref), id);
                refs.put(k, r);
            }
            return r;
        }
        if (values.get(k) != null) {
            return values.get(k);
        }
        Meta m = type == null ? null : type.getMeta();
        if (m != null && m.entry(k) != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(m.entry(k)));
            values.put(k, rows);
            return rows;
        }
        String fieldType = m != null && m.field(k) != null ? m.field(k).type : "";
        if ("decimal".equals(fieldType)) {
            return java.math.BigDecimal.ZERO;
        }
        if ("boolean".equals(fieldType)) {
            return Boolean.FALSE;
        }
        if ("text".equals(fieldType)) {
            return "";
        }
        if (values.containsKey(k)) {
            return null;
        }
        if (k.endsWith("_id") && (ref(k.substring(0, k.length() - 3)) != null || values.containsKey(k.substring(0, k.length() - 3)))) {
            Object v = values.get(k.substring(0, k.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? Long.valueOf(0L) : v;
        }
        int dot = k.indexOf('.');
        if (dot > 0) {
            Object head = get(k.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(k.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String key, Object value) {
        String k = key.toLowerCase();
        if (k.endsWith("_id") && ref(k.substring(0, k.length() - 3)) != null) {
            k = k.substring(0, k.length() - 3); // a reference set by its id
        }
        if (value instanceof DynamicObject && ref(k) != null) {
            refs.put(k, (DynamicObject) value);
            value = ((DynamicObject) value).getPkValue();
        } else {
            refs.remove(k);
        }
        if (value instanceof Number && ("id".equals(k) || ref(k) != null)) {
            value = ((Number) value).longValue();
        }
        values.put(k, value);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public java.math.BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        return v == null ? java.math.BigDecimal.ZERO : v instanceof java.math.BigDecimal ? (java.math.BigDecimal) v
                : new java.math.BigDecimal(v.toString());
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : "1".equals(v) || "true".equals(v);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
