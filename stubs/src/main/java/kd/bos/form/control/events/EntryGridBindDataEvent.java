/* Stand-in for the host platform: a page of a grid's rows is shown. */
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent {
    private final List<RowDataEntity> rows;
    private final int startIndex;

    public EntryGridBindDataEvent(List<RowDataEntity> rows, int startIndex) {
        this.rows = rows;
        this.startIndex = startIndex;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
