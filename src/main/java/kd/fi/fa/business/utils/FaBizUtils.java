package kd.fi.fa.business.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Business helpers of the fixed-asset application.
 */
public class FaBizUtils {
    /**
     * Without name and status, unlike getAsstBookByOrg.
     */
    private static final String BOOK_FIELDS = "id,org,depreuse,startperiod,curperiod,periodtype";

    /** The main asset book of the org (status, depreuse, current period...), or null. */
    public static DynamicObject getAsstBookByOrg(long orgId) {
        return QueryServiceHelper.queryOne("fa_assetbook", "id,name,status,depreuse,curperiod,startperiod,periodtype",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true) });
    }

    /** Those fields of the org's main asset book, or null. */
    public static DynamicObject getAsstBookByOrg(long orgId, String fields) {
        // Fields as a comma list, in the query's form.
        return QueryServiceHelper.queryOne("fa_assetbook", fields, new QFilter[] { new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true) });
    }

    /** The enabled asset books (status C) of the orgs. */
    public static List<DynamicObject> getEnableAssetBooksByOrgs(List<Long> orgIds) {
        // Status "C" marks an enabled book, for any depreuse.
        return QueryServiceHelper.query("fa_assetbook", BOOK_FIELDS,
                new QFilter[] { new QFilter("org", "in", orgIds), new QFilter("status", "=", "C") });
    }

    /** The enabled asset books of the orgs for one depreuse. */
    public static List<DynamicObject> getEnableAssetBooksByOrgsAndDepreuse(List<Long> orgIds, Long depreuseId) {
        return QueryServiceHelper.query("fa_assetbook", BOOK_FIELDS, new QFilter[] { new QFilter("org", "in", orgIds),
                new QFilter("status", "=", "C"), new QFilter("depreuse", "=", depreuseId) });
    }
}
