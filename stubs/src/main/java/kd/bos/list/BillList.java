/* Stand-in for the host platform: the grid of a list. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.host.FormView;

public class BillList extends Control {
    /** Selects these rows of the list. */
    public void putSelectedRows(ListSelectedRowCollection rows) {
        FormView view = (FormView) getView();
        view.getSelectedRows().clear();
        view.getSelectedRows().addAll(rows);
        shown("selected " + rows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(java.util.stream.Collectors.toList()));
    }

    public void refresh() {
        ((FormView) getView()).refresh();
    }
}
