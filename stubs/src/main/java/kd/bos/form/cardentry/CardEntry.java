/* Stand-in for the host platform: an entry shown as cards on a phone; the user taps its rows. */
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends EntryGrid {
    private final List<RowClickEventListener> rowListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    /** Shows or hides controls of a row's card. */
    public void setChildVisible(boolean visible, int row, String... keys) {
        shown("row " + row + (visible ? " shows " : " hides ") + java.util.Arrays.toString(keys));
    }

    /**
     * This stub drops the listener, unlike the host platform, which calls it when rows are
     * selected.
     */
    public void addSelectRowsListener(kd.bos.form.control.events.SelectRowsEventListener listener) {
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowListeners.add(listener);
    }

    /** The user taps a row: it becomes the entry's current row. */
    public void rowClick(int row) {
        request();
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent e = new RowClickEvent(this, row);
        fire(rowListeners, l -> l.entryRowClick(e));
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowListeners.clear();
    }
}
