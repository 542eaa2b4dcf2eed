/*
 * Stand-in for the host platform: a condition on an entity's properties, turned into SQL. and()
 * and or() join another filter to this one, change it and return it; joined filters are read
 * left to right: ((a AND b) OR c).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Store;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "AND", filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "OR", filter });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The SQL of this filter: column names the property paths, params takes the values. */
    public String toSql(Function<String, String> column, List<Object> params) {
        String sql = condition(column.apply(property), params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(column, params) + ")";
        }
        return sql;
    }

    private String condition(String col, List<Object> params) {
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
