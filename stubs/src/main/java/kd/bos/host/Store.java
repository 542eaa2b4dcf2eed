/*
 * Stand-in for the host platform (not the platform itself): its data layer. Every entity of the
 * metadata has its tables in one in-memory H2 database, so raw SQL and the object calls see the
 * same rows. Booleans are stored as '0'/'1', an empty reference as 0.
 */
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta.Field;
import kd.bos.orm.query.QFilter;

public class Store {
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static Connection conn;

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:h2:mem:fa;DB_CLOSE_DELAY=-1");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            createTables();
        }
        return conn;
    }

    /** Empties the database, every table made anew, and the application caches. */
    public static synchronized void reset() {
        kd.bos.entity.cache.AppCache.clearAll();
        connection();
        execute("DROP ALL OBJECTS");
        createTables();
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void createTables() {
        for (Meta m : Meta.all()) {
            if (m.table != null) {
                create(m);
            }
        }
    }

    private static void create(Meta m) {
        execute("CREATE TABLE IF NOT EXISTS " + m.table + " (" + m.pk + " BIGINT PRIMARY KEY)");
        if (m.parent != null) {
            addColumn(m.table, m.parentColumn(), "BIGINT");
            addColumn(m.table, "fseq", "INT");
        }
        for (Field f : m.fields.values()) {
            if ("mulbasedata".equals(f.type)) {
                execute("CREATE TABLE IF NOT EXISTS " + f.table + " (fpkid BIGINT AUTO_INCREMENT PRIMARY KEY, " + m.pk
                        + " BIGINT, fbasedataid BIGINT)");
            } else if (!f.column.equalsIgnoreCase(m.pk)) {
                addColumn(m.table, f.column, sqlType(f));
            }
        }
        for (Meta e : m.entries.values()) {
            create(e);
        }
    }

    private static void addColumn(String table, String column, String type) {
        execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column + " " + type);
    }

    private static String sqlType(Field f) {
        if (f.isRef()) {
            return "BIGINT";
        }
        switch (f.type == null ? "text" : f.type) {
        case "basedata":
        case "assistant":
        case "long":
            return "BIGINT";
        case "integer":
            return "INT";
        case "decimal":
            return "DECIMAL(23,10)";
        case "boolean":
            return "CHAR(1) DEFAULT '0'";
        case "date":
            return "TIMESTAMP";
        default:
            return "VARCHAR";
        }
    }

    public static List<Map<String, Object>> query(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        row.put(md.getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** Rows of an entity: the selected paths (dotted paths follow references and entries). */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy) {
        Select s = new Select(Meta.entity(entity));
        List<String> names = new ArrayList<>();
        List<Field> types = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (String item : fields.split(",")) {
            String[] pathAlias = item.trim().split("\\s+");
            if (pathAlias[0].isEmpty()) {
                continue;
            }
            names.add(pathAlias[pathAlias.length - 1]);
            cols.append(cols.length() == 0 ? "" : ", ").append(s.column(pathAlias[0])).append(" c").append(names.size());
            types.add(s.lastField);
        }
        String where = s.where(filters);
        StringBuilder order = new StringBuilder();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                String[] p = o.trim().split("\\s+");
                order.append(order.length() == 0 ? " ORDER BY " : ", ").append(s.column(p[0]))
                        .append(p.length > 1 ? " " + p[1] : "");
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : query("SELECT " + cols + s.from() + where + order, s.params.toArray())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.size(); i++) {
                row.put(names.get(i), fromDb(types.get(i), r.get("c" + (i + 1))));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The whole objects of an entity that the filters select. */
    public static List<DynamicObject> loadAll(String entity, QFilter[] filters) {
        Meta m = Meta.entity(entity);
        List<DynamicObject> all = new ArrayList<>();
        for (Map<String, Object> r : select(entity, "id", filters, "id")) {
            if (all.isEmpty() || !r.get("id").equals(all.get(all.size() - 1).getPkValue())) {
                all.add(load(m, r.get("id")));
            }
        }
        return all;
    }

    public static DynamicObject load(Meta m, Object pk) {
        List<Map<String, Object>> rows = query("SELECT * FROM " + m.table + " WHERE " + m.pk + " = ?", pk);
        return rows.isEmpty() ? null : toObject(m, rows.get(0));
    }

    /** The rows of a multi-valued reference: each with the referenced object as "fbasedataid". */
    public static DynamicObjectCollection mulRows(Field f, Collection<?> ids) {
        DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection();
        for (Object id : ids) {
            DynamicObject row = new DynamicObject();
            row.set("fbasedataid", load(Meta.entity(f.ref), id));
            row.set("fbasedataid_id", id);
            rows.add(row);
        }
        return rows;
    }

    /** The type of the entity's objects: a main entity type for a root entity. */
    public static DynamicObjectType typeOf(Meta m) {
        return m.parent == null ? new kd.bos.entity.MainEntityType(m) : new DynamicObjectType(m);
    }

    private static DynamicObject toObject(Meta m, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(typeOf(m));
        o.getDataEntityState().setFromDatabase(true);
        Object pk = row.get(m.pk.toLowerCase());
        o.set("id", pk);
        for (Field f : m.fields.values()) {
            if ("mulbasedata".equals(f.type)) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> r : query("SELECT fbasedataid FROM " + f.table + " WHERE " + m.pk + " = ?", pk)) {
                    ids.add(r.get("fbasedataid"));
                }
                o.set(f.key, mulRows(f, ids));
            } else {
                o.set(f.key, fromDb(f, row.get(f.column.toLowerCase())));
            }
        }
        for (Meta e : m.entries.values()) {
            DynamicObjectCollection c = new DynamicObjectCollection(new DynamicObjectType(e));
            for (Map<String, Object> r : query("SELECT * FROM " + e.table + " WHERE " + e.parentColumn() + " = ? ORDER BY fseq", pk)) {
                c.add(toObject(e, r));
            }
            o.set(e.id, c);
        }
        return o;
    }

    private static Object fromDb(Field f, Object v) {
        if (f != null && "boolean".equals(f.type) && v != null) {
            return "1".equals(v) || "true".equals(v);
        }
        return v;
    }

    public static Object toDb(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /**
     * Writes the object, its entries and multi-valued references, replacing the stored one; a row
     * that entities share keeps the columns of the others.
     */
    public static void save(DynamicObject o) {
        Meta m = o.getDataEntityType().getMeta();
        Map<String, Object> kept = new LinkedHashMap<>();
        if (o.getPkValue() != null) {
            query("SELECT * FROM " + m.table + " WHERE " + m.pk + " = ?", o.getPkValue()).forEach(kept::putAll);
            delete(m, o.getPkValue());
        }
        insert(m, o, null, 0, kept);
        o.getDataEntityState().setFromDatabase(true);
    }

    public static void delete(Meta m, Object pk) {
        for (Meta e : m.entries.values()) {
            for (Map<String, Object> r : query("SELECT " + e.pk + " FROM " + e.table + " WHERE " + e.parentColumn() + " = ?", pk)) {
                delete(e, r.get(e.pk.toLowerCase()));
            }
        }
        for (Field f : m.fields.values()) {
            if ("mulbasedata".equals(f.type)) {
                execute("DELETE FROM " + f.table + " WHERE " + m.pk + " = ?", pk);
            }
        }
        execute("DELETE FROM " + m.table + " WHERE " + m.pk + " = ?", pk);
    }

    private static void insert(Meta m, DynamicObject o, Object parentPk, int seq, Map<String, Object> kept) {
        if (o.getPkValue() == null || Long.valueOf(0L).equals(o.getPkValue())) {
            o.set("id", newId());
        }
        Object pk = o.getPkValue();
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put(m.pk.toLowerCase(), pk);
        if (m.parent != null) {
            cols.put(m.parentColumn().toLowerCase(), parentPk);
            cols.put("fseq", seq);
        }
        for (Field f : m.fields.values()) {
            if (!"mulbasedata".equals(f.type) && !cols.containsKey(f.column.toLowerCase())) {
                Object v = o.raw(f.key);
                cols.put(f.column.toLowerCase(), v == null && "boolean".equals(f.type) ? "0" : v == null && f.isRef() ? 0L : toDb(v));
            }
        }
        kept.forEach(cols::putIfAbsent);
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        execute("INSERT INTO " + m.table + " (" + String.join(", ", cols.keySet()) + ") VALUES (" + marks + ")",
                cols.values().toArray());
        for (Field f : m.fields.values()) {
            Object v = o.raw(f.key);
            if ("mulbasedata".equals(f.type) && v instanceof Collection) {
                for (Object id : (Collection<?>) v) {
                    Object ref = id instanceof DynamicObject && ((DynamicObject) id).get("fbasedataid_id") != null
                            ? ((DynamicObject) id).get("fbasedataid_id") : toDb(id);
                    execute("INSERT INTO " + f.table + " (" + m.pk + ", fbasedataid) VALUES (?, ?)", pk, ref);
                }
            }
        }
        for (Meta e : m.entries.values()) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e.id);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                insert(e, rows.get(i), pk, i + 1, new LinkedHashMap<>());
            }
        }
    }

    /** Loads data given as entity -> rows; a row's entries are arrays of rows, references are ids. */
    public static void load(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object row : data.getJSONArray(entity)) {
                save(fromJson(Meta.entity(entity), (JSONObject) row));
            }
        }
    }

    private static DynamicObject fromJson(Meta m, JSONObject row) {
        DynamicObject o = new DynamicObject(typeOf(m));
        for (String key : row.keySet()) {
            Meta e = m.entry(key);
            if (e != null) {
                DynamicObjectCollection c = new DynamicObjectCollection();
                for (Object r : row.getJSONArray(key)) {
                    c.add(fromJson(e, (JSONObject) r));
                }
                o.set(key, c);
            } else {
                Object v = row.get(key);
                o.set(key, v instanceof JSONArray ? new ArrayList<Object>((JSONArray) v) : v);
            }
        }
        return o;
    }

    /** Turns property paths of an entity into columns, joining referenced and entry tables. */
    static class Select {
        final Meta root;
        final Map<String, String> aliases = new LinkedHashMap<>();
        final StringBuilder joins = new StringBuilder();
        final List<Object> params = new ArrayList<>();
        Field lastField;

        Select(Meta root) {
            this.root = root;
        }

        String from() {
            return " FROM " + root.table + " t0" + joins;
        }

        String where(QFilter[] filters) {
            StringBuilder w = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    w.append(w.length() == 0 ? " WHERE (" : " AND (").append(f.toSql(this::column, params)).append(')');
                }
            }
            return w.toString();
        }

        private String join(String path, String table, String pk, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(path, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ")
                        .append(on.replace("$", alias + "." + pk));
            }
            return alias;
        }

        String column(String path) {
            String[] parts = path.trim().toLowerCase().split("\\.");
            Meta cur = root;
            String alias = "t0";
            String prefix = "";
            lastField = null;
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i];
                boolean last = i == parts.length - 1;
                if (last && "id".equals(p)) {
                    return alias + "." + cur.pk;
                }
                if (last && p.endsWith("_id") && cur.field(p.substring(0, p.length() - 3)) != null) {
                    p = p.substring(0, p.length() - 3);
                }
                Meta e = cur.entry(p);
                if (e != null && last) {
                    return join(prefix + p, e.table, e.parentColumn(), "$ = " + alias + "." + cur.pk) + "." + e.pk; // an entry: its row's id
                }
                if (e != null && !last) {
                    alias = join(prefix + p, e.table, e.parentColumn(), "$ = " + alias + "." + cur.pk);
                    cur = e;
                    prefix += p + ".";
                    continue;
                }
                Field f = cur.field(p);
                for (Meta sub : cur.entries.values()) {
                    if (f == null && sub.field(p) != null) {
                        alias = join(prefix + sub.id, sub.table, sub.parentColumn(), "$ = " + alias + "." + cur.pk);
                        cur = sub;
                        prefix += sub.id + ".";
                        f = sub.field(p);
                    }
                }
                if (f == null) {
                    throw new IllegalArgumentException("no field " + path + " in " + root.id);
                }
                if ("mulbasedata".equals(f.type)) {
                    alias = join(prefix + p, f.table, cur.pk, "$ = " + alias + "." + cur.pk);
                    if (last) {
                        return alias + ".fbasedataid";
                    }
                    f = new Field();
                    f.column = "fbasedataid";
                    f.ref = cur.field(p).ref;
                } else if (last) {
                    lastField = f;
                    return alias + "." + f.column;
                }
                Meta ref = Meta.entity(f.ref);
                alias = join(prefix + p, ref.table, ref.pk, "$ = " + alias + "." + f.column);
                cur = ref;
                prefix += p + ".";
            }
            throw new IllegalArgumentException("no field " + path + " in " + root.id);
        }
    }
}
