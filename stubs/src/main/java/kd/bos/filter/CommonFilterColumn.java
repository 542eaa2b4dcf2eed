/* Stand-in for the host platform: a common column of a filter panel, with its choices. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setDefValue(String value) {
        setDefaultValue(value);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items;
        shown("choices " + items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.toList()));
    }
}
