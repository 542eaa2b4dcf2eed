/* Stand-in for the host platform: the metadata of a label (its colour), sent to the client. */
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class LabelAp {
    private String key;
    private String foreColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    /** The control's metadata as the client takes it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", key);
        control.put("fc", foreColor);
        return control;
    }
}
