package kd.fi.fa.business.depretask;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Depreciation split details.
 */
public class DepreSplitDetailUtils {

    /**
     * The split scheme (fa_depresplitscheme) of an org and depreuse: each dimension
     * (bd_asstacttype) with the card field that gives its value ("realcard.x" or "fincard.x");
     * null when the org has no scheme for the depreuse.
     */
    public static Map<DynamicObject, String> queryDepreSplitSchema(long orgId, long depreuseId) {
        // Loads only the entry of the scheme.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle("fa_depresplitscheme", "entryentity",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreuseId) });
        // No scheme and an empty scheme both give null, never an empty map.
        if (scheme == null || scheme.getDynamicObjectCollection("entryentity").isEmpty()) {
            return null;
        }
        // Keeps the scheme's row order. A dimension listed twice keeps its first place but the
        // last card field.
        Map<DynamicObject, String> dims = new LinkedHashMap<>();
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            dims.put(row.getDynamicObject("asstype"), row.getString("cardfield"));
        }
        return dims;
    }
}
