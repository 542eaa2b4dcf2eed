/* Stand-in for the host platform: a tab is selected. */
package kd.bos.form.control.events;

public class TabSelectEvent {
    private final String tabKey;

    public TabSelectEvent(String tabKey) {
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
