/* Stand-in for the host platform: saved filter schemes, kept as rows of bos_filterscheme. */
package kd.bos.servicehelper.filter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FilterServiceHelper {
    public static FilterScheme getDefaultScheme(String formId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_filterscheme", "filter",
                new QFilter[] { new QFilter("formid", "=", formId), new QFilter("isdefault", "=", true) });
        return row == null ? null : new FilterScheme(row.getString("filter"));
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme scheme, String formId, Object options) {
        return QFilter.fromSerializedString(scheme.getFilter());
    }
}
