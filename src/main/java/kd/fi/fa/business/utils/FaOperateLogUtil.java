/*
 * Builds application-log entries stamped with the current user and the current time, and hands
 * lists of them to the log service in one batch call.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * Entries of the application log.
 */
public class FaOperateLogUtil {

    /**
     * Only fills the entry; nothing is written until addBatchLog receives it.
     */
    public static AppLogInfo buildLogInfo(String entityName, Long orgId, String opName, String opDesc) {
        AppLogInfo info = new AppLogInfo();
        info.setBizObjID(entityName);
        info.setOrgID(orgId);
        info.setOpName(opName);
        info.setOpDescription(opDesc);
        info.setUserID(ContextUtil.getUserId());
        info.setOpTime(new Date());
        return info;
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        LogServiceHelper.addBatchLog(logs);
    }
}
