/* Stand-in for the host platform: whole data objects of an entity. */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The objects the filters select; the stand-in loads every field, not only the selected. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.loadAll(entityName, filters).toArray(new DynamicObject[0]);
    }

    /** The first object the filters select, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] all = load(entityName, selectProperties, filters);
        return all.length == 0 ? null : all[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.load(Meta.entity(entityName), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.typeOf(Meta.entity(entityName)));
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
