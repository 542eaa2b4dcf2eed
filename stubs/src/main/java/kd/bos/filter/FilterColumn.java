/* Stand-in for the host platform: a column of a filter panel, on a field, with its default values. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;

public class FilterColumn extends Control {
    private String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        setDefaultValues(value == null || value.isEmpty() ? new ArrayList<>() : Arrays.asList((Object) value));
    }

    public void setDefaultValues(Object... values) {
        setDefaultValues(Arrays.asList(values));
    }

    public void setDefaultValues(List<?> values) {
        defaultValues = new ArrayList<>(values);
        shown("default " + defaultValues);
    }
}
