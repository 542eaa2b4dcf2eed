/* Stand-in for the host platform: listens to searches in a filter panel. */
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
