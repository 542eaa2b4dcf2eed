/* Stand-in for the host platform: which base data an org may use; the stand-in shares all base data with every org. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The base data of the entity that the org may use and the filter selects. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String fields) {
        return kd.bos.servicehelper.QueryServiceHelper.query(entityName, fields, new QFilter[] { filter, getBaseDataFilter(entityName, orgId) });
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1 = 1");
    }
}
