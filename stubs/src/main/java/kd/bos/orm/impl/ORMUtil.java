/* Stand-in for the host platform: query rows as data objects. */
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORMUtil {
    /** Each row of the data set as a plain data object of its columns. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet rows, String entityName) {
        DynamicObjectCollection all = new DynamicObjectCollection();
        for (Row row : rows) {
            DynamicObject o = new DynamicObject();
            row.values().forEach(o::set);
            all.add(o);
        }
        return all;
    }
}
