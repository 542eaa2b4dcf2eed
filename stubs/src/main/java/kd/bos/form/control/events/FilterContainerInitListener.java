/* Stand-in for the host platform: listens to the building of a filter panel. */
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent e);
}
