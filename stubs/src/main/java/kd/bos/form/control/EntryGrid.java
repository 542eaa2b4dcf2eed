/* Stand-in for the host platform: the grid of an entry; the user selects rows and clicks cells. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<CellClickListener> cellListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();

    /** The rows a page of the grid shows. */
    public int getPageRow() {
        return 50;
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid shows the first page of its entry's rows. */
    public void bind() {
        List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
        kd.bos.dataentity.entity.DynamicObjectCollection all = getView().getModel().getEntryEntity(getKey());
        for (int i = 0; i < all.size() && i < getPageRow(); i++) {
            rows.add(new kd.bos.entity.datamodel.RowDataEntity(i, all.get(i)));
        }
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(rows, 0);
        bindListeners.forEach(l -> l.entryGridBindData(e));
    }

    /** Hides operations of the operation column in a row. */
    public void hideOperateItems(String operationColumn, int row, List<String> operations) {
        shown("row " + row + " hides " + operations);
    }

    /** Whether the grid shows its rows a page at a time. */
    public void setSplitPage(Boolean splitPage) {
        shown("split page " + splitPage);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellListeners.add(listener);
    }

    /** The user clicks the link in a cell. */
    public void hyperLinkClick(String fieldName, int row) {
        request();
        HyperLinkClickEvent e = new HyperLinkClickEvent(fieldName, row);
        fire(hyperListeners, l -> l.hyperLinkClick(e));
    }

    /** The user double-clicks a cell. */
    public void cellDoubleClick(String fieldKey, int row) {
        request();
        CellClickEvent e = new CellClickEvent(fieldKey, row);
        fire(cellListeners, l -> l.cellDoubleClick(e));
    }

    @Override
    public void clearListeners() {
        hyperListeners.clear();
        bindListeners.clear();
        cellListeners.clear();
    }
}
