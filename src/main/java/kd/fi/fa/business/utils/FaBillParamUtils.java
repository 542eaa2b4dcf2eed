package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Bill parameters (fa_billparam): a value by key, for an org, depreuse and asset book, or for
 * all of them where these are not given.
 */
public class FaBillParamUtils {

    /**
     * Null ids are matched as 0. Only "true" or "1" reads as true; any other value, or no row, is
     * false.
     */
    public static boolean getBooleanValue(Object orgId, Object depreuseId, Object bookId, String key) {
        DynamicObject param = QueryServiceHelper.queryOne("fa_billparam", "paramvalue", new QFilter[] {
                new QFilter("paramkey", "=", key), new QFilter("org", "=", orgId == null ? 0L : orgId),
                new QFilter("depreuse", "=", depreuseId == null ? 0L : depreuseId),
                new QFilter("assetbook", "=", bookId == null ? 0L : bookId) });
        return param != null && ("true".equals(param.getString("paramvalue")) || "1".equals(param.getString("paramvalue")));
    }
}
