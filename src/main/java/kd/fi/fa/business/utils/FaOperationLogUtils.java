/*
 * Writes one fa_operation_log row per call, built from a FaOperationLogInsertPo plus the outcome.
 */
package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.common.util.ContextUtil;

/**
 * The operation log (fa_operation_log) of background operations such as re-splitting.
 */
public class FaOperationLogUtils {

    public static void insertOperationLog(FaOperationLogInsertPo po, FaOperationStatusEnum status, String errorText) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_operation_log"));
        log.set("orgname", po.getOrgName());
        log.set("depreusename", po.getDepreuseName());
        log.set("bookname", po.getBookName());
        log.set("periodname", po.getPeriodName());
        log.set("count", po.getCount());
        log.set("formid", po.getFormId());
        log.set("params", po.getParams());
        // Enums are stored by name(), so renaming a constant changes the stored text; a null
        // opType or status fails here.
        log.set("optype", po.getOpType().name());
        log.set("status", status.name());
        log.set("errortext", errorText);
        // The creator and time come from the current context at write time, not from the po.
        log.set("creator", ContextUtil.getUserId());
        log.set("createtime", new Date());
        // Each row is saved at once, in its own save call.
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
