/* Stand-in for the host platform: gives a list its rows, those of the list's entity, fields and filters. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entity;
    private String fields;
    private QFilter[] filters;

    /** The host sets the list's query. */
    public void setQuery(String entity, String fields, QFilter[] filters) {
        this.entity = entity;
        this.fields = fields;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters, "id");
        DynamicObjectCollection page = new DynamicObjectCollection();
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
