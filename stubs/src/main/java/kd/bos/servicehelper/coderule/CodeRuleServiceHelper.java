/*
 * Stand-in for the host platform: numbers by code rule. A number is the rule's parts in order:
 * constants, the date in the part's pattern, field values (by path), and a serial of the part's
 * length that counts on from its seed for each distinct rest of the number (bos_coderule_serial).
 * Reading shows the next number; getting takes it.
 */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {
    public static String readNumber(CodeRuleInfo rule, DynamicObject data) {
        return number(rule, data, false);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return number(rule, data, true);
    }

    /** The number the object's rule (of the entity's enabled rules, the first whose conditions it meets) gives it, taken; null without one. */
    public static String getNumber(String entity, DynamicObject data, String orgId) {
        CodeRuleInfo rule = kd.bos.form.plugin.CodeRulePluginUtil.getCodeRuleInfoByDynamicObj(data);
        return rule == null ? null : getNumber(rule, data);
    }

    /** So many numbers of the object's rule, taken; none without a rule. */
    public static String[] getBatchNumber(String entity, DynamicObject data, String orgId, int count) {
        CodeRuleInfo rule = kd.bos.form.plugin.CodeRulePluginUtil.getCodeRuleInfoByDynamicObj(data);
        if (rule == null) {
            return new String[0];
        }
        DynamicObject[] copies = new DynamicObject[count];
        java.util.Arrays.fill(copies, data);
        return getBatchNumber(rule, copies);
    }

    /** Numbers for each of the objects, taken. */
    public static String[] getBatchNumber(CodeRuleInfo rule, DynamicObject[] data) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject d : data) {
            numbers.add(getNumber(rule, d));
        }
        return numbers.toArray(new String[0]);
    }

    private static String number(CodeRuleInfo rule, DynamicObject data, boolean take) {
        StringBuilder rest = new StringBuilder();
        for (CodeRuleEntryInfo part : rule.getRuleEntry()) {
            if (CodeRuleEntryInfo.CONSTANT.equals(part.getAttributeType())) {
                rest.append(part.getValue());
            } else if (CodeRuleEntryInfo.DATE.equals(part.getAttributeType())) {
                rest.append(new SimpleDateFormat(part.getValue()).format(new Date()));
            } else if (CodeRuleEntryInfo.FIELD.equals(part.getAttributeType())) {
                Object v = data.get(part.getValueAtribute());
                rest.append(v == null ? "" : v);
            }
        }
        StringBuilder number = new StringBuilder();
        for (CodeRuleEntryInfo part : rule.getRuleEntry()) {
            if (CodeRuleEntryInfo.SERIAL.equals(part.getAttributeType())) {
                number.append(String.format("%0" + part.getLength() + "d", nextSerial(rule, rest.toString(), part.getSeed(), take)));
            } else if (CodeRuleEntryInfo.CONSTANT.equals(part.getAttributeType())) {
                number.append(part.getValue());
            } else if (CodeRuleEntryInfo.DATE.equals(part.getAttributeType())) {
                number.append(new SimpleDateFormat(part.getValue()).format(new Date()));
            } else {
                Object v = data.get(part.getValueAtribute());
                number.append(v == null ? "" : v);
            }
        }
        return number.toString();
    }

    private static int nextSerial(CodeRuleInfo rule, String rest, int seed, boolean take) {
        QFilter[] filters = { new QFilter("rule", "=", Long.valueOf(rule.getId())), new QFilter("prefix", "=", rest) };
        DynamicObject last = QueryServiceHelper.queryOne("bos_coderule_serial", "id,serial", filters);
        int next = last == null ? Math.max(seed, 1) : last.getInt("serial") + 1;
        if (take) {
            DynamicObject serial = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_coderule_serial"));
            serial.set("id", last == null ? null : last.getPkValue());
            serial.set("rule", Long.valueOf(rule.getId()));
            serial.set("prefix", rest);
            serial.set("serial", next);
            SaveServiceHelper.save(new DynamicObject[] { serial });
        }
        return next;
    }
}
