/* Stand-in for the host platform: the grid of a list, or the cards of a mobile list. */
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

    /**
     * The cards of the list's rows: each a container holding the card template's controls, which
     * the list's metadata names ("cardControls").
     */
    public java.util.List<Control> getItems() {
        FormView view = (FormView) getView();
        java.util.List<Control> cards = new java.util.ArrayList<>();
        for (int i = 0; i < view.getRows().size(); i++) {
            ListCardView card = new ListCardView();
            kd.bos.form.container.Container body = new kd.bos.form.container.Container();
            for (String key : view.getFormMeta().list("cardControls")) {
                Control c = new Control();
                c.setKey(key);
                body.getItems().add(c);
            }
            card.getItems().add(body);
            cards.add(card);
        }
        return cards;
    }

    public void refresh() {
        ((FormView) getView()).refresh();
    }
}
