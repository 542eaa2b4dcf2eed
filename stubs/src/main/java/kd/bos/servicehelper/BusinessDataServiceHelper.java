/* Stand-in for the host platform: whole data objects of an entity. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The objects the filters select; the stand-in loads every field, not only the selected. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.loadAll(entityName, filters).toArray(new DynamicObject[0]);
    }
}
