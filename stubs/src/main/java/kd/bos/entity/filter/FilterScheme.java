/* Stand-in for the host platform: a saved filter scheme of a form: its serialised filter. */
package kd.bos.entity.filter;

public class FilterScheme {
    private final String filter;

    public FilterScheme(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
