/* Stand-in for the host platform: an F7 of the filter panel is about to open; plug-ins add filters. */
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent {
    private final String fieldName;
    private final List<QFilter> qfilters;

    public BeforeFilterF7SelectEvent(String fieldName, List<QFilter> qfilters) {
        this.fieldName = fieldName;
        this.qfilters = qfilters;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    /** The filters the plug-ins add; the same as getQfilters here. */
    public List<QFilter> getCustomQFilters() {
        return qfilters;
    }
}
