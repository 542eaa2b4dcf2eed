/* Stand-in for the host platform: a common column of a filter panel, with its choices. */
package kd.bos.filter;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    public void setComboItems(List<ComboItem> items) {
        shown("choices " + items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.toList()));
    }

    public void setDefaultValues(List<Object> values) {
        shown("default " + values);
    }
}
