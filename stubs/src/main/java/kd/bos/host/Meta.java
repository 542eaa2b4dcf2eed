/*
 * Stand-in for the host platform (not the platform itself): the metadata of a form or entity,
 * read from metadata/<id>.json on the class path. An entity names its table, key column, fields
 * and entries; a form names its type, entity, plug-ins and controls.
 */
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    public final String id;
    public final JSONObject json;
    public final Meta parent;
    public final String table;
    public final String pk;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, Meta> entries = new LinkedHashMap<>();

    public static class Field {
        public String key, type, ref, column, table;
        /** The group of an assistant-data field, whose values it offers. */
        public String group;
        /** The field's whole definition (caption "name", "scale", "importable", "items", ...). */
        public JSONObject def;

        public boolean isRef() {
            return ref != null && !"mulbasedata".equals(type);
        }
    }

    private Meta(String id, JSONObject json, Meta parent) {
        this.id = id;
        this.json = json;
        this.parent = parent;
        this.table = json.getString("table");
        this.pk = json.containsKey("pk") ? json.getString("pk")
                : parent == null ? "fid" : parent.parent == null ? "fentryid" : "fdetailid";
        JSONObject fs = json.getJSONObject("fields");
        if (fs != null) {
            for (String key : fs.keySet()) {
                Object def = fs.get(key);
                JSONObject o = def instanceof JSONObject ? (JSONObject) def : new JSONObject();
                Field f = new Field();
                f.key = key.toLowerCase();
                f.type = def instanceof String ? (String) def : o.getString("type");
                f.ref = o.getString("ref");
                f.column = o.containsKey("column") ? o.getString("column") : "f" + f.key + (f.isRef() ? "id" : "");
                f.table = o.getString("table");
                f.def = o;
                fields.put(f.key, f);
            }
        }
        JSONObject es = json.getJSONObject("entries");
        if (es != null) {
            for (String key : es.keySet()) {
                entries.put(key.toLowerCase(), new Meta(key.toLowerCase(), es.getJSONObject(key), this));
            }
        }
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static Meta of(String id) {
        if (id == null) {
            return null;
        }
        Meta m = CACHE.get(id);
        if (m == null) {
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in == null) {
                    return null;
                }
                JSONObject json = JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
                if (json.containsKey("formOf")) {
                    // A further form of an entity (a mobile bill): the entity's fields, the form's own plug-ins and controls.
                    JSONObject merged = (JSONObject) of(json.getString("formOf")).json.clone();
                    merged.putAll(json);
                    json = merged;
                }
                m = new Meta(id, json, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(id, m);
        }
        return m;
    }

    public static Meta entity(String id) {
        Meta m = of(id);
        if (m == null || m.table == null) {
            throw new IllegalArgumentException("no entity metadata: " + id);
        }
        return m;
    }

    /** Every metadata file on the class path. */
    public static Collection<Meta> all() {
        List<Meta> all = new ArrayList<>();
        try {
            Enumeration<URL> dirs = Meta.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                File[] files = new File(dirs.nextElement().toURI()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        all.add(of(f.getName().substring(0, f.getName().length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    /** A copy whose fields a form may change for itself. */
    public Meta copy() {
        return new Meta(id, json, null);
    }

    public Field field(String key) {
        return fields.get(key.toLowerCase());
    }

    public Meta entry(String key) {
        return entries.get(key.toLowerCase());
    }

    /** The column that points at the parent row: the parent's key column. */
    public String parentColumn() {
        return parent.pk;
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public List<String> list(String key) {
        JSONArray a = json.getJSONArray(key);
        return a == null ? new ArrayList<String>() : a.toJavaList(String.class);
    }
}
