package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Asset organisation helpers.
 */
public class FaAssertOrgUtil {

    /** The enabled store keeper (fa_storekeeper) of the asset org, or null when it has none. */
    public static DynamicObject getStoreKeeper(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("enable", "=", true);
        // With several enabled keepers, the first one loaded is returned.
        DynamicObject[] keepers = BusinessDataServiceHelper.load("fa_storekeeper", "id,org,enable", filter.toArray());
        return keepers.length == 0 ? null : keepers[0];
    }
}
