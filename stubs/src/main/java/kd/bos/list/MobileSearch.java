/* Stand-in for the host platform: the search box of a mobile list. */
package kd.bos.list;

import kd.bos.form.control.Control;

public class MobileSearch extends Control {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
