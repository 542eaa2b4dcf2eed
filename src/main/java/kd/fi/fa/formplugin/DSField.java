package kd.fi.fa.formplugin;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A split dimension shown as an entry column: the entity of its values (base data) or the
 * assistant-data group (assistant), the column key (basedataN, assistantN), its caption and its
 * value type ("1" base data, "2" assistant data).
 */
public class DSField {
    /**
     * For base data, the number of the value-source entity; for assistant data, the id of the
     * assistant group.
     */
    private String entityId;
    /**
     * Numbered per type in the order of the chosen dimensions, so the keys are unique among one
     * setup's columns.
     */
    private String fieldKey;
    private LocaleString fieldName;
    /**
     * The dimension's valuetype as text. Only "1" means base data; anything else is built as
     * assistant data.
     */
    private String dataType;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public LocaleString getFieldName() {
        return fieldName;
    }

    public void setFieldName(LocaleString fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
