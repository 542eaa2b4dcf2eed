/* Stand-in for the host platform: whole data objects of an entity. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The objects the filters select; the stand-in loads every field, not only the selected. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.loadAll(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type.getMeta().id, null, new QFilter[] { new QFilter("id", "in", pks) });
    }

    /** The objects the filters select, by id; the stand-in has no cache and reads the database. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> all = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, null, filters)) {
            all.put(o.getPkValue(), o);
        }
        return all;
    }
}
