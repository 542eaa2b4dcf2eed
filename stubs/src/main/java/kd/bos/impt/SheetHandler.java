/* Stand-in for the host platform: reading a sheet; a row is its cells by column. */
package kd.bos.impt;

import java.util.Map;

public class SheetHandler {
    /** A row of a sheet: its number and its non-empty cells by column index. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int column) {
            return data.get(column);
        }
    }
}
