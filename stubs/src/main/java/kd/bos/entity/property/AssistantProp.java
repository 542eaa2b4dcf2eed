/* Stand-in for the host platform: an assistant-data field: it refers to bos_assistantdata_detail of a group. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class AssistantProp extends BasedataProp {
    public AssistantProp(Meta.Field field) {
        super(field);
    }

    public void setAsstParentId(String parentId) {
        field.ref = "bos_assistantdata_detail";
    }

    public void setAsstTypeId(String typeId) {
        field.ref = "bos_assistantdata_detail";
        field.group = typeId;
    }
}
