/*
 * Stand-in for the host platform: the plug-in of an entity's batch import page, which asks it
 * for its settings. The page is opened with custom parameter "BillFormId", the imported entity.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;

public class BatchImportPlugin extends AbstractFormPlugin {
    /** The import page's controls that the user may not change: none of the platform's own. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** new, override or overridenew (add new rows, override existing ones). */
    public String getDefaultImportType() {
        return "overridenew";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** The fields that existing rows may be matched on: id and the entity's fields. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        keys.addAll(Meta.entity((String) getView().getFormShowParameter().getCustomParam("BillFormId")).fields.keySet());
        List<ComboItem> items = new ArrayList<>();
        for (String key : keys) {
            ComboItem item = new ComboItem();
            item.setValue(key);
            items.add(item);
        }
        return items;
    }
}
