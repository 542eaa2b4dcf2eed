/* Stand-in for the host platform: the code rule that applies to a data object. */
package kd.bos.form.plugin;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRulePluginUtil {
    /** The first enabled rule of the object's entity whose conditions it meets, or null. */
    public static CodeRuleInfo getCodeRuleInfoByDynamicObj(DynamicObject data) {
        for (CodeRuleInfo rule : new CodeRuleServiceImp().getAllCodeRuleByEntity(data.getDataEntityType().getName())) {
            boolean meets = true;
            for (ConditionEntryInfo c : rule.getConditionEntry()) {
                Object v = data.get(c.getProperty());
                meets &= String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).equals(c.getValue());
            }
            if (meets) {
                return rule;
            }
        }
        return null;
    }
}
