/*
 * Stand-in for the host platform: a condition on an entity's properties, turned into SQL. and()
 * and or() join another filter to this one, change it and return it; joined filters are read
 * left to right: ((a AND b) OR c). Serialised, a filter is JSON.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    /** A filter joined to another with AND or OR. */
    public class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        /** Takes this filter out of the one it is joined to. */
        public void remove() {
            nests.remove(this);
        }
    }

    /** A condition comparing the property with another property of the entity. */
    public QFilter(String property, String cp, Object otherProperty, boolean isProperty) {
        this(property, cp + " property", otherProperty);
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    /** A condition written in SQL on the entity's columns, with its parameters. */
    public static QFilter of(String sql, Object... params) {
        return new QFilter(sql, "sql", params);
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions of a filter joined only with AND, each alone; else the filter itself. */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        parts.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            if (!"AND".equals(n.op)) {
                return new QFilter[] { this };
            }
            parts.addAll(Arrays.asList(n.filter.recombine()));
        }
        return parts.toArray(new QFilter[0]);
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    /** The joined filters; with children, those joined to them too. */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            if (withChildren) {
                all.addAll(n.filter.getNests(true));
            }
        }
        return all;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value);
        o.put("date", value instanceof java.util.Date);
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n.op);
            j.put("filter", n.filter.toJson());
            ns.add(j);
        }
        if (!ns.isEmpty()) {
            o.put("nests", ns);
        }
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.getBooleanValue("date") ? o.getDate("value") : o.get("value"));
        JSONArray ns = o.getJSONArray("nests");
        for (int i = 0; ns != null && i < ns.size(); i++) {
            f.nests.add(f.new QFilterNest(ns.getJSONObject(i).getString("op"), fromJson(ns.getJSONObject(i).getJSONObject("filter"))));
        }
        return f;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The SQL of this filter: column names the property paths, params takes the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = "sql".equals(cp) ? property : condition(column, column.apply(property), params);
        if ("sql".equals(cp)) {
            params.addAll(Arrays.asList((Object[]) value));
        }
        for (QFilterNest nest : nests) {
            sql = "(" + sql + ") " + nest.op + " (" + nest.filter.toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(Function<String, String> column, String col, List<Object> params) {
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
            if (values.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            StringBuilder marks = new StringBuilder();
            for (Object v : values) {
                marks.append(marks.length() == 0 ? "?" : ", ?");
                params.add(Store.toDb(v));
            }
            return col + " " + cp.toUpperCase() + " (" + marks + ")";
        }
        if (cp.endsWith(" property")) {
            return col + " " + cp.substring(0, cp.length() - 9).toUpperCase() + " " + column.apply((String) value);
        }
        if (value == null) {
            return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        params.add(Store.toDb(value));
        return col + " " + ("<>".equals(cp) ? "!=" : cp.toUpperCase()) + " ?";
    }

    @Override
    public String toString() {
        List<Object> params = new ArrayList<>();
        return toSql(Function.identity(), params) + " " + params;
    }
}
