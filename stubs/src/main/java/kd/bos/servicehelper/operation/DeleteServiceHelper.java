/* Stand-in for the host platform: deletes the objects the filters select, with their entries. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Store.loadAll(entityName, filters)) {
            Store.delete(Meta.entity(entityName), o.getPkValue());
            n++;
        }
        return n;
    }
}
