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

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public void close() {
        pos = rows.size();
    }
}
