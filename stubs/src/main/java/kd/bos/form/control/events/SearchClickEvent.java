/* Stand-in for the host platform: a search in the filter panel: the values, and the scheme filters as QFilters. */
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;

public class SearchClickEvent {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;
    private final FilterParameter filterParameter;

    public SearchClickEvent(Map<String, List<Map<String, List<Object>>>> filterValues, FilterParameter filterParameter) {
        this.filterValues = filterValues;
        this.filterParameter = filterParameter;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
