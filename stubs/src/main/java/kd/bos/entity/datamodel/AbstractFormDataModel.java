/*
 * Stand-in for the host platform: the data model of a form, one data object of the form's
 * metadata. A value set is turned into the field's type: a reference keeps the id, text a string,
 * a multi-valued reference becomes rows whose "fbasedataid" is the referenced object.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final Meta meta;
    private DynamicObject data;

    protected AbstractFormDataModel(Meta meta) {
        this.meta = meta;
        createNewData();
    }

    /** Empties the model: a new data object. */
    public void createNewData() {
        data = new DynamicObject(new DynamicObjectType(meta));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    private Meta entryOf(String key) {
        for (Meta e : meta.entries.values()) {
            if (e.field(key.replaceAll("_id$", "")) != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        Meta.Field f = meta.field(key);
        if (f != null && "mulbasedata".equals(f.type) && data.get(key) == null) {
            data.set(key, new DynamicObjectCollection());
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        Meta e = entryOf(key);
        return e == null ? getValue(key) : getEntryRowEntity(e.id, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        set(data, meta.field(key), key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        Meta e = entryOf(key);
        if (e == null) {
            setValue(key, value);
        } else {
            set(getEntryRowEntity(e.id, row), e.field(key), key, value);
        }
    }

    private static void set(DynamicObject o, Meta.Field f, String key, Object v) {
        String type = f == null ? "" : f.isRef() ? "ref" : String.valueOf(f.type);
        if (v == null || "".equals(v) && !"text".equals(type) && !"null".equals(type)) {
            v = null;
        } else if ("mulbasedata".equals(type)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                DynamicObject row = new DynamicObject();
                row.set("fbasedataid", Store.load(Meta.entity(f.ref), id));
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            v = rows;
        } else if ("ref".equals(type) && !(v instanceof DynamicObject)) {
            v = Long.valueOf(v.toString());
        } else if ("integer".equals(type)) {
            v = Integer.valueOf(v.toString());
        } else if ("decimal".equals(type)) {
            v = new BigDecimal(v.toString());
        } else if (("text".equals(type) || "null".equals(type)) && !(v instanceof String)) {
            v = String.valueOf(v);
        }
        o.set(key, v);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection();
            data.set(entryKey, rows);
        }
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).add(row, new DynamicObject(new DynamicObjectType(meta.entry(entryKey))));
        return row;
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        Meta e = meta.entry(entryKey);
        for (Map<String, Object> r : values.getRows()) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(e));
            for (Map.Entry<String, Object> v : r.entrySet()) {
                set(row, e.field(v.getKey()), v.getKey(), v.getValue());
            }
            getEntryEntity(entryKey).add(row);
        }
    }
}
