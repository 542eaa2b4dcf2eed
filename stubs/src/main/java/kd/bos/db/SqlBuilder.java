/* Stand-in for the host platform: SQL built in parts, with its parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String part, Object... partParams) {
        sql.append(part);
        params.addAll(Arrays.asList(partParams));
        return this;
    }

    /** Appends "part IN (?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String part, Object[] values) {
        StringBuilder marks = new StringBuilder();
        for (Object v : values) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
        }
        return append(part + " IN (" + marks + ")", values);
    }

    public SqlBuilder appendIn(String part, java.util.List<?> values) {
        return appendIn(part, values.toArray());
    }

    public String getSQL() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return getSQL();
    }
}
