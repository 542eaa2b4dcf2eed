/* Stand-in for the host platform: the older entry to numbers by code rule; see coderule.CodeRuleServiceHelper. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entity, data, orgId);
    }
}
