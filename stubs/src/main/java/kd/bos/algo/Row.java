/* Stand-in for the host platform: one row of a DataSet; column names are case-insensitive. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            this.values.put(e.getKey().toLowerCase(), e.getValue());
        }
    }

    /** The row's columns. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field.toLowerCase());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
