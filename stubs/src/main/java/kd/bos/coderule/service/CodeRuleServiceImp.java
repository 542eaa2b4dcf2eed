/* Stand-in for the host platform: the code rules kept as rows of bos_coderule. */
package kd.bos.coderule.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CodeRuleServiceImp {
    /** The enabled rules of the entity, by number. */
    public List<CodeRuleInfo> getAllCodeRuleByEntity(String entityId) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("bos_coderule", "id", new QFilter[] { new QFilter("bizobject", "=", entityId),
                new QFilter("enable", "=", true) })) {
            rules.add(new CodeRuleInfo(r));
        }
        rules.sort((a, b) -> a.getId().compareTo(b.getId()));
        return rules;
    }
}
