/* Stand-in for the host platform: the main org of a data object. */
package kd.bos.coderule.opplugin.util;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgUtil {
    /** The id of the object's main org, or null. */
    public static String getMainOrgId(DynamicObject data, String mainOrgKey) {
        DynamicObject org = data.getDynamicObject(mainOrgKey);
        return org == null ? null : String.valueOf(org.getPkValue());
    }
}
