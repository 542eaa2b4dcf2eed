/* Stand-in for the host platform: a combo field, its choices from the metadata ("items": [{value, name}]). */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.host.Meta;

public class ComboProp extends FieldProp {
    public ComboProp(Meta.Field field) {
        super(field);
    }

    public List<ValueMapItem> getComboItems() {
        List<ValueMapItem> items = new ArrayList<>();
        for (Object o : field.def.getJSONArray("items")) {
            items.add(new ValueMapItem(((JSONObject) o).getString("value"), new LocaleString(((JSONObject) o).getString("name"))));
        }
        return items;
    }
}
