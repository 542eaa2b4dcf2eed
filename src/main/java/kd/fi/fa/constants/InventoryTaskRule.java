package kd.fi.fa.constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule that splits an inventory into tasks: its name, the card fields it splits by (comma
 * separated) and its rows.
 */
public class InventoryTaskRule {
    private String rulename;
    /**
     * Comma separated: "a,b" splits by two fields.
     */
    private String splitfields;
    /**
     * Starts empty rather than null.
     */
    private List<InventoryTaskRuleRow> entryRows = new ArrayList<>();

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    public String getSplitfields() {
        return splitfields;
    }

    public void setSplitfields(String splitfields) {
        this.splitfields = splitfields;
    }

    public List<InventoryTaskRuleRow> getEntryRows() {
        return entryRows;
    }

    public void setEntryRows(List<InventoryTaskRuleRow> entryRows) {
        // Keeps the given list itself; changes made to it later show here.
        this.entryRows = entryRows;
    }
}
