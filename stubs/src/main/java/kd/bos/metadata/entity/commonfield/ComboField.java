/* Stand-in for the host platform: a combo field and its choices. */
package kd.bos.metadata.entity.commonfield;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComboField extends Field {
    private List<ComboItem> items;

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public void describe(Map<String, Object> column) {
        column.put("type", "combofield");
        column.put("items", items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
