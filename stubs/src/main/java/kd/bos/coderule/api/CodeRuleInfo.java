/* Stand-in for the host platform: a code rule of an entity, as stored in bos_coderule. */
package kd.bos.coderule.api;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {
    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public String getId() {
        return String.valueOf(rule.getPkValue());
    }

    public String getBizObjectId() {
        return rule.getString("bizobject");
    }

    public boolean isEnable() {
        return rule.getBoolean("enable");
    }

    /** Whether a new bill shows the number the rule would give. */
    public Boolean getIsAddView() {
        return rule.getBoolean("isaddview");
    }

    public Boolean getIsModifiable() {
        return rule.getBoolean("ismodifiable");
    }

    /** Whether a saved bill gets a new number when a field of the rule changes. */
    public boolean isUpdateRecover() {
        return rule.getBoolean("isupdaterecover");
    }

    public List<CodeRuleEntryInfo> getRuleEntry() {
        List<CodeRuleEntryInfo> parts = new ArrayList<>();
        for (DynamicObject r : rule.getDynamicObjectCollection("ruleentry")) {
            parts.add(new CodeRuleEntryInfo(r.getString("attributetype"), r.getString("value"), r.getString("valueattribute"),
                    r.getInt("length"), r.getInt("seed")));
        }
        return parts;
    }

    public List<ConditionEntryInfo> getConditionEntry() {
        List<ConditionEntryInfo> conditions = new ArrayList<>();
        for (DynamicObject r : rule.getDynamicObjectCollection("conditionentry")) {
            conditions.add(new ConditionEntryInfo(r.getString("property"), r.getString("value")));
        }
        return conditions;
    }
}
