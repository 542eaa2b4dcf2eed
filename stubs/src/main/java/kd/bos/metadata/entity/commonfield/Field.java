/* Stand-in for the host platform: the design-time description of a field, as a grid column shows it. */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

public class Field {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** What a grid column of this field carries beside its key. */
    public void describe(Map<String, Object> column) {
    }
}
