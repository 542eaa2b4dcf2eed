/*
 * Sets up financial card batch import: three import-option controls are locked, the default mode
 * is override keyed on id, and the override field choices are cut down to id.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;

public class FaFinCardImportPlugin extends BatchImportPlugin {

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> records = new ArrayList(2);
        records.add("radiofield");
        records.add("radiofield2");
        records.add("keyfields");
        return records;
    }

    public String getDefaultImportType() {
        return "override";
    }

    /**
     * Keeps only the inherited entries whose value is "id". The result is empty if the parent list
     * has no such entry.
     */
    @Override
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> fieldsConfig = super.getOverrideFieldsConfig();
        List<ComboItem> fieldsConfigNew = new ArrayList<ComboItem>();
        for (ComboItem field : fieldsConfig) {
            String fieldKey = field.getValue();
            if ("id".equals(fieldKey)) {
                fieldsConfigNew.add(field);
            }
        }
        return fieldsConfigNew;
    }

    public String getDefaultKeyFields() {

        return "id";

    }

}
