/* Stand-in for the host platform: the edit of a combo field, with its choices. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    public void setComboItems(List<ComboItem> items) {
        shown("choices " + items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.toList()));
    }
}
