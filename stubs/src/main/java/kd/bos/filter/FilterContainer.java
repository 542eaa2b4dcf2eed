/*
 * Stand-in for the host platform: a filter panel. It is built when the form opens; the user
 * searches with the values of its columns (the scheme values become "in" filters) and opens the
 * F7 of a field, which lists the rows of the referenced entity that the listeners allow.
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<FilterColumn> columns = new ArrayList<>();
    private String entityId;
    private String billFormId;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The common columns of the panel. */
    public List<FilterColumn> getColumns() {
        return columns;
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        initListeners.add(listener);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchListeners.add(listener);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The host builds the panel; a list's plug-ins hear of it too. */
    public FilterContainerInitEvent init() {
        FilterContainerInitEvent e = new FilterContainerInitEvent(this, columns);
        initListeners.forEach(l -> l.filterContainerInit(e));
        return e;
    }

    /** The user searches; values: "customfilter"/"schemefilter" -> [{FieldName: [...], Value: [...]}]. */
    public void search(Map<String, List<Map<String, List<Object>>>> values) {
        request();
        FilterParameter p = new FilterParameter();
        for (Map<String, List<Object>> v : values.getOrDefault("schemefilter", new ArrayList<>())) {
            p.getQFilters().add(new QFilter((String) v.get("FieldName").get(0), "in", v.get("Value")));
        }
        SearchClickEvent e = new SearchClickEvent(values, p);
        fire(searchListeners, l -> l.click(e));
        if (getView() instanceof FormView) {
            ((FormView) getView()).searched(e);
        }
    }

    /** The user opens the F7 of a field that refers to the entity: the rows it offers. */
    public List<Object> f7(String fieldName, String entity) {
        request();
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName, new ArrayList<QFilter>());
        fire(f7Listeners, l -> l.beforeF7Select(e));
        if (getView() instanceof FormView) {
            ((FormView) getView()).filterF7(e);
        }
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(entity, "id", e.getQfilters().toArray(new QFilter[0]), "id").forEach(r -> ids.add(r.getPkValue()));
        shown("F7 " + fieldName + " offers " + ids);
        return ids;
    }

    @Override
    public void clearListeners() {
        initListeners.clear();
        searchListeners.clear();
        f7Listeners.clear();
    }
}
