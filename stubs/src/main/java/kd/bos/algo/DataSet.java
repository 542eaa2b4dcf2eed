/* Stand-in for the host platform: the rows of a query, read once, front to back. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows = new ArrayList<>();
    private int pos;

    public DataSet(List<Map<String, Object>> rows) {
        for (Map<String, Object> r : rows) {
            this.rows.add(new Row(r));
        }
    }

    List<Row> rows() {
        return rows.subList(pos, rows.size());
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(pos++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** The rows for which the condition (an SQL expression over the columns) holds. */
    public DataSet filter(String condition) {
        return select("*", "WHERE " + condition);
    }

    /** The rows with a further column: the value of the SQL expression over the columns. */
    public DataSet addField(String expression, String alias) {
        return select("*, (" + expression + ") AS \"" + alias.toLowerCase() + "\"", "");
    }

    /** The rows in the order of these columns (each may end in desc). */
    public DataSet orderBy(String[] fields) {
        return select("*", "ORDER BY " + String.join(",", fields));
    }

    /** Evaluates SQL over the rows left: they go into a temporary table of the stand-in's database. */
    private DataSet select(String what, String clause) {
        List<Row> in = new ArrayList<>(rows());
        java.util.Set<String> cols = new java.util.LinkedHashSet<>();
        in.forEach(r -> cols.addAll(r.values().keySet()));
        if (cols.isEmpty()) {
            return new DataSet(new ArrayList<>());
        }
        String table = "DS_" + kd.bos.host.Store.newId();
        List<String> defs = new ArrayList<>();
        for (String c : cols) {
            Object sample = in.stream().map(r -> r.get(c)).filter(java.util.Objects::nonNull).findFirst().orElse("");
            defs.add("\"" + c + "\" " + (sample instanceof Integer || sample instanceof Long ? "BIGINT" : sample instanceof Number ? "DECIMAL(30,10)"
                    : sample instanceof java.util.Date ? "TIMESTAMP" : sample instanceof Boolean ? "BOOLEAN" : "VARCHAR"));
        }
        kd.bos.host.Store.execute("CREATE LOCAL TEMPORARY TABLE " + table + " (" + String.join(", ", defs) + ")");
        for (Row r : in) {
            kd.bos.host.Store.execute("INSERT INTO " + table + " VALUES (" + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")",
                    cols.stream().map(r::get).toArray());
        }
        try {
            return new DataSet(kd.bos.host.Store.query("SELECT " + quoted(what, cols) + " FROM " + table + " " + quoted(clause, cols)));
        } finally {
            kd.bos.host.Store.execute("DROP TABLE " + table);
        }
    }

    /** The expression with the columns' names quoted (outside string literals). */
    private static String quoted(String sql, java.util.Set<String> cols) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("'[^']*'|[A-Za-z_][\\w.]*").matcher(sql);
        int last = 0;
        while (m.find()) {
            String token = m.group();
            out.append(sql, last, m.start()).append(cols.contains(token.toLowerCase()) ? "\"" + token.toLowerCase() + "\"" : token);
            last = m.end();
        }
        return out.append(sql.substring(last)).toString();
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
