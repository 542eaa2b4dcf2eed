/* Stand-in for the host platform: hears of rows selected in an entry. */
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
