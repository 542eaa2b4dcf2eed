/* Stand-in for the host platform: the rows of an import, before any bill is made; a plug-in may refuse rows. */
package kd.bos.entity.datamodel.events;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, String> cancelled = new TreeMap<>();

    public InitImportDataEventArgs(List<Map<String, Object>> sourceDataList) {
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Refuses the row of this index with the message (the first message of a row stays). */
    public void addCancelMessage(int index, int sheet, int column, String message) {
        cancelled.putIfAbsent(index, message);
    }

    public Map<Integer, String> getCancelMessages() {
        return cancelled;
    }
}
