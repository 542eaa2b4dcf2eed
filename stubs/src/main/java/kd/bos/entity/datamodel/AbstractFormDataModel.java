/*
 * Stand-in for the host platform: the data model of a form, one data object of the form's entity
 * type; a new one has the user's org in the fields whose metadata says "default": "currentOrg",
 * the user in those that say "currentUser", any other "default" as it stands. A value set is turned into the field's type: a reference keeps the id, text a string, a
 * multi-valued reference becomes rows whose "fbasedataid" is the referenced object. A changed
 * value is reported to fireChanged, but not between beginInit and endInit.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Meta meta;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new java.util.HashMap<>();

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
        this.meta = type.getMeta();
        createNewData();
    }

    /** Empties the model: a new data object. */
    public void createNewData() {
        // This stub only builds the object and sets its defaults; the platform's model also fires
        // its create-new-data events to the form's plug-ins.
        data = new DynamicObject(type);
        setDefaults(data, meta);
    }

    /** A new object (or entry row) starts with its fields' defaults; "currentOrg" is the user's org, when there is one, "currentUser" the user. */
    private static void setDefaults(DynamicObject o, Meta m) {
        for (Meta.Field f : m.fields.values()) {
            String value = f.def.getString("default");
            if ("currentOrg".equals(value) && kd.bos.context.RequestContext.get().getOrgId() != 0) {
                o.set(f.key, kd.bos.context.RequestContext.get().getOrgId());
            } else if ("currentUser".equals(value)) {
                o.set(f.key, kd.bos.context.RequestContext.get().getCurrUserId());
            } else if (value != null && !"currentOrg".equals(value)) {
                o.set(f.key, f.def.get("default"));
            }
        }
    }

    /** The model shows this data object, read from the database. */
    public void load(DynamicObject loaded) {
        data = loaded;
    }

    /** Called with each changed value outside beginInit/endInit; row -1 for a header field. */
    protected void fireChanged(String key, int row, Object oldValue, Object newValue) {
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored and the stub's one object comes back either way, whereas the
        // platform's model, given true, also loads entry rows it has not loaded yet.
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    private boolean dataChanged;

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** Called before a value changes outside beginInit/endInit. */
    protected void fireBeforeChanged(String key, int row, Object oldValue, Object newValue) {
    }

    private Meta entryOf(String key) {
        for (Meta e : meta.entries.values()) {
            if (e.field(key.toLowerCase().replaceAll("_id$", "")) != null) {
                return e;
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        Meta.Field f = meta.field(key);
        if (f == null && entryOf(key) != null) {
            return getValue(key, Math.max(getEntryCurrentRowIndex(entryOf(key).id), 0)); // an entry's field: its focused row
        }
        return valueOf(data, f, key);
    }

    @Override
    public Object getValue(String key, int row) {
        Meta e = entryOf(key);
        return e == null ? getValue(key) : valueOf(getEntryRowEntity(e.id, row), e.field(key), key);
    }

    /** The field's value in the object; a multi-valued reference with none picked is an empty collection. */
    private static Object valueOf(DynamicObject o, Meta.Field f, String key) {
        if (f != null && "mulbasedata".equals(f.type) && o.get(key) == null) {
            o.set(key, new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection());
        }
        return o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        if (meta.field(key) == null && entryOf(key) != null) {
            setValue(key, value, Math.max(getEntryCurrentRowIndex(entryOf(key).id), 0));
            return;
        }
        Object old = getValue(key);
        if (initDepth == 0) {
            fireBeforeChanged(key, -1, old, value);
        }
        set(data, meta.field(key), key, value);
        changed(key, -1, old, getValue(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        Meta e = entryOf(key);
        if (e == null) {
            setValue(key, value);
        } else {
            DynamicObject r = getEntryRowEntity(e.id, row);
            Object old = r.get(key);
            if (initDepth == 0) {
                fireBeforeChanged(key, row, old, value);
            }
            set(r, e.field(key), key, value);
            changed(key, row, old, r.get(key));
        }
    }

    private void changed(String key, int row, Object oldValue, Object newValue) {
        Object o = oldValue instanceof DynamicObject ? ((DynamicObject) oldValue).getPkValue() : oldValue;
        Object n = newValue instanceof DynamicObject ? ((DynamicObject) newValue).getPkValue() : newValue;
        dataChanged |= initDepth == 0;
        if (initDepth == 0 && !(Objects.equals(o, n) || o instanceof BigDecimal && n instanceof BigDecimal
                && ((BigDecimal) o).compareTo((BigDecimal) n) == 0)) {
            fireChanged(key, row, oldValue, newValue);
        }
    }

    private static void set(DynamicObject o, Meta.Field f, String key, Object v) {
        String type = f == null ? "" : f.isRef() ? "ref" : String.valueOf(f.type);
        if (v == null || "".equals(v) && !"text".equals(type) && !"null".equals(type)) {
            v = null;
        } else if ("mulbasedata".equals(type)) {
            v = v instanceof DynamicObjectCollection ? v
                    : Store.mulRows(f, v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v));
        } else if (("ref".equals(type) || "basedata".equals(type) || "assistant".equals(type)) && !(v instanceof DynamicObject)) {
            // A reference set by id keeps that id as a Long in this stub, whereas the platform's
            // model loads the referenced object, so its getValue gives a DynamicObject.
            v = Long.valueOf(v.toString());
        } else if ("integer".equals(type)) {
            v = Integer.valueOf(v.toString());
        } else if ("decimal".equals(type)) {
            v = new BigDecimal(v.toString());
        } else if ("date".equals(type) && v instanceof String) {
            v = java.sql.Timestamp.valueOf(((String) v).length() == 10 ? v + " 00:00:00" : (String) v); // yyyy-MM-dd[ HH:mm:ss]
        } else if (("text".equals(type) || "null".equals(type)) && !(v instanceof String)) {
            v = String.valueOf(v);
        }
        o.set(key, v);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            rows = new DynamicObjectCollection(new DynamicObjectType(meta.entry(entryKey)));
            data.set(entryKey, rows);
        }
        return rows;
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.min(start, rows.size()), Math.min(start + count, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /**
     * The row is appended with its defaults and no event is fired, whereas the platform's model
     * reports each added row to its listeners.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    /**
     * Only the row is removed here; the platform's model also tells its listeners before and after
     * rows are deleted, and a listener may refuse, but this stub fires no row event.
     */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void clearNoDataRow() { // rows holding nothing but defaults go
        for (Meta e : meta.entries.values()) {
            getEntryEntity(e.id).removeIf(row -> e.fields.keySet().stream().allMatch(k -> {
                Object v = row.get(k);
                return v == null || "".equals(v) || v instanceof java.util.Collection && ((java.util.Collection<?>) v).isEmpty()
                        || v.toString().equals(e.field(k).def.getString("default")); // a default is no data

            }));
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObject newRow = new DynamicObject(new DynamicObjectType(meta.entry(entryKey)));
        setDefaults(newRow, meta.entry(entryKey));
        getEntryEntity(entryKey).add(row, newRow);
        return row;
    }

    @Override
    public void batchInsertEntryRow(EntryProp entry, int row, DynamicObjectCollection rows) {
        getEntryEntity(entry.getName()).addAll(row, rows);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            insertEntryRow(entryKey, getEntryRowCount(entryKey));
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth--;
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
