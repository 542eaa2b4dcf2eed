/* Stand-in for the host platform: a column of a filter panel, on a field. */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private String fieldName;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
