/* Stand-in for the host platform: a tab container; the user selects its tabs. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The user selects the tab of this key. */
    public void select(String tabKey) {
        request();
        TabSelectEvent e = new TabSelectEvent(tabKey);
        fire(listeners, l -> l.tabSelected(e));
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }
}
