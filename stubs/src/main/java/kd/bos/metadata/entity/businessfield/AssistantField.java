/* Stand-in for the host platform: an assistant-data field and its group. */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

public class AssistantField extends BasedataField {
    private String asstTypeId;

    public void setAsstTypeId(String asstTypeId) {
        this.asstTypeId = asstTypeId;
        setBaseEntityId("bos_assistantdata_detail");
    }

    public void setAsstParentId(String asstParentId) {
    }

    @Override
    public void describe(Map<String, Object> column) {
        super.describe(column);
        column.put("asstTypeId", asstTypeId);
    }
}
