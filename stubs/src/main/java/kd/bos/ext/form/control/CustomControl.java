/* Stand-in for the host platform: a custom client control; the data sent to it is shown. */
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Map<?, ?> data;

    public Map<?, ?> getData() {
        return data;
    }

    public void setData(Map<?, ?> data) {
        this.data = data;
        shown("data " + data);
    }
}
