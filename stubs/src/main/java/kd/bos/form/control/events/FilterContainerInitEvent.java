/* Stand-in for the host platform: the filter panel is being built. */
package kd.bos.form.control.events;

public class FilterContainerInitEvent {


    public FilterContainerInitEvent() {

    }

}
