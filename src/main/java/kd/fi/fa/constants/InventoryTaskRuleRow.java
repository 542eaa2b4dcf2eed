package kd.fi.fa.constants;

import java.util.Map;

/**
 * A row of an inventory task rule: the ids of each split field (comma separated), the person who
 * counts, the task's status and id.
 */
public class InventoryTaskRuleRow {
    /**
     * Keyed by split field, each holding that field's value ids as comma-separated text.
     */
    private Map<String, String> splitFieldMap;
    /**
     * Boxed, so an unset person or task stays null and can be told apart from 0.
     */
    private Long inventperson;
    private String taskStatus;
    private Long taskId;

    public Map<String, String> getSplitFieldMap() {
        return splitFieldMap;
    }

    public void setSplitFieldMap(Map<String, String> splitFieldMap) {
        // Keeps the given map itself.
        this.splitFieldMap = splitFieldMap;
    }

    public Long getInventperson() {
        return inventperson;
    }

    public void setInventperson(Long inventperson) {
        this.inventperson = inventperson;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
