/* Stand-in for the host platform: hears taps on the rows of card entries. */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
