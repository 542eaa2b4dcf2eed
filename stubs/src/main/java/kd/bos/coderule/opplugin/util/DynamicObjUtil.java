/* Stand-in for the host platform: data objects of code rules. */
package kd.bos.coderule.opplugin.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class DynamicObjUtil {
    /** The number field of the entity: the metadata's billNo, else billno for a bill, else number. */
    public static String getNumField(MainEntityType type) {
        String named = type.getMeta().getString("billNo");
        return named != null ? named : type.getMeta().field("billno") != null ? "billno" : type.getMeta().field("number") != null ? "number" : null;
    }

    /** The object as far as the rule reads it; the stand-in keeps it whole. */
    public static DynamicObject getSimpleDynamicObject(CodeRuleInfo rule, DynamicObject data) {
        return data;
    }
}
