/* Stand-in for the host platform: the application log, kept as rows of bos_log. */
package kd.bos.servicehelper.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {
    public static void addBatchLog(List<AppLogInfo> logs) {
        for (AppLogInfo info : logs) {
            DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_log"));
            log.set("bizobj", info.getBizObjID());
            log.set("org", info.getOrgID());
            log.set("opname", info.getOpName());
            log.set("opdescription", info.getOpDescription());
            log.set("user", info.getUserID());
            log.set("optime", info.getOpTime());
            Store.save(log);
        }
    }
}
