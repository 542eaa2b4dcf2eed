/* Stand-in for the host platform: a base-data field and the entity it refers to. */
package kd.bos.metadata.entity.businessfield;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public void describe(Map<String, Object> column) {
        column.put("type", "basedatafield");
        column.put("entity", baseEntityId);
    }
}
