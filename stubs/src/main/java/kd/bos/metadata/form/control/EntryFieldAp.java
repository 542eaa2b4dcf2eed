/* Stand-in for the host platform: the look of an entry field in a grid; createColumns gives its column. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class EntryFieldAp {
    private final Map<String, Object> column = new LinkedHashMap<>();
    private Field field;

    public void setKey(String key) {
        column.put("dataIndex", key);
    }

    public void setName(LocaleString name) {
        column.put("header", name);
    }

    public void setFieldTextAlign(String align) {
        column.put("fieldTextAlign", align);
    }

    public void setTextAlign(String align) {
        column.put("textAlign", align);
    }

    public void setAlignSelf(String align) {
        column.put("alignSelf", align);
    }

    public void setWidth(LocaleString width) {
        column.put("width", width);
    }

    public void setLock(String lock) {
        column.put("lock", lock);
    }

    public void setQuickAddNew(boolean quickAddNew) {
        column.put("quickAddNew", quickAddNew);
    }

    public void setField(Field field) {
        this.field = field;
    }

    public List<Map<String, Object>> createColumns() {
        Map<String, Object> col = new LinkedHashMap<>(column);
        field.describe(col);
        List<Map<String, Object>> cols = new ArrayList<>();
        cols.add(col);
        return cols;
    }
}
