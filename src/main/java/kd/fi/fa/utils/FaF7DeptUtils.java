package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * Department F7s.
 */
public class FaF7DeptUtils {

    /** Unless the org shares departments, only the asset unit's departments may be picked. */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        // The filter is added only when both org and asset unit are given and the org does not
        // share departments; otherwise the F7 stays unfiltered.
        if (org != null && assetUnit != null && !FaAssetUnitAndUseDeptUnits.checkDepartSharing(org)) {
            evt.addCustomQFilter(new QFilter("id", "in", FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetUnit.getLong("id"))));
        }
    }
}
