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

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Every row the list shows, with the entry row of the list's "entryEntity" when it shows one. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        FormView view = (FormView) getView();
        String entry = view.getFormMeta().getString("entryEntity");
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject row : view.getRows()) {
            all.add(new ListSelectedRow(row.getPkValue(), entry == null ? null : row.get(entry + ".id")));
        }
        return all;
    }

    /** The row the user last clicked. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getCurrentListAllRowCollection().get(focused);
    }

    private int focused;

    /** The user clicks the link of a field in a row: the plug-ins hear of it, else the row's bill opens. */
    public void hyperLinkClick(String fieldName, int row) {
        request();
        focused = row;
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(new kd.bos.form.events.HyperLinkClickEvent(fieldName, row));
        ((FormView) getView()).hyperLinkClicked(args);
        if (!args.isCancel()) {
            ((FormView) getView()).rowClick(row);
        }
    }

    public void refresh() {
        ((FormView) getView()).refresh();
    }
}
