/* Stand-in for the host platform: saves whole objects to the stand-in's database. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Saves objects that exist already. */
    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }
}
