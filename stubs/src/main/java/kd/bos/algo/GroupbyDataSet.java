/* Stand-in for the host platform: a DataSet grouped by some fields, with its aggregates. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] fields;
    private boolean count;

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** Adds the column "count": the number of rows in each group. */
    public GroupbyDataSet count() {
        count = true;
        return this;
    }

    public DataSet finish() {
        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Row row : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(row.get(f));
            }
            Map<String, Object> g = groups.get(key);
            if (g == null) {
                g = new LinkedHashMap<>();
                for (String f : fields) {
                    g.put(f, row.get(f));
                }
                if (count) {
                    g.put("count", 0L);
                }
                groups.put(key, g);
            }
            if (count) {
                g.put("count", (Long) g.get("count") + 1);
            }
        }
        source.close();
        return new DataSet(new ArrayList<>(groups.values()));
    }
}
