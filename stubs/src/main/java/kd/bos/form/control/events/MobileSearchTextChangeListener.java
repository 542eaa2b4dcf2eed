/* Stand-in for the host platform: hears a mobile search box's text. */
package kd.bos.form.control.events;

public interface MobileSearchTextChangeListener {
    void click(MobileSearchTextChangeEvent e);
}
