/* Stand-in for the host platform: a list to show, and the bill form of its rows. */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;

    /** Whether the list is opened to pick rows (an F7). */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setMultiSelect(boolean multiSelect) {
        setCustomParam("multiSelect", multiSelect);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String toString() {
        return super.toString() + " billFormId=" + billFormId
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filters=" + listFilterParameter.getQFilters());
    }
}
