/* Stand-in for the host platform: the query of a report. */
package kd.bos.entity.report;

public class ReportQueryParam {
    private FilterInfo filter;

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
