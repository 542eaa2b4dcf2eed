/* Stand-in for the host platform: the edit of a base-data field, with its F7. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The F7 is about to open: the listeners narrow it. */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        fire(f7Listeners, l -> l.beforeF7Select(e));
    }

    @Override
    public void clearListeners() {
        f7Listeners.clear();
    }
}
