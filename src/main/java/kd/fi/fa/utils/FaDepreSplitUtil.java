package kd.fi.fa.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.formplugin.DSField;

/**
 * Split dimensions of the depreciation split set-up.
 */
public class FaDepreSplitUtil {

    /**
     * The dimensions (bd_asstacttype) an org may split by: those that the cost accounts (account
     * type 4) of the org's account tables check, and never of value type 3.
     */
    public static List<QFilter> getAssTypeFilter(long orgId) {
        // Every account table the org's books use, with repeats merged.
        Set<Long> tables = QueryServiceHelper.query("bd_accountbooks", "accounttable",
                new QFilter[] { new QFilter("org", "=", orgId) }).stream().map(r -> r.getLong("accounttable")).collect(Collectors.toSet());
        // One row for each check item of each cost account, read through the alias "item"; the set
        // drops repeats.
        Set<Long> items = QueryServiceHelper.query("bd_accountview", "checkitementry.asstactitem item", new QFilter[] {
                new QFilter("accounttable", "in", tables), new QFilter("accounttype.accounttype", "=", "4") })
                .stream().map(r -> r.getLong("item")).collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", items));
        // Value type 3 is left out, whatever the accounts check.
        filters.add(new QFilter("valuetype", "!=", "3"));
        return filters;
    }

    /**
     * The columns of the chosen dimensions, in their order: base data (value type 1) as
     * basedata0, basedata1, ... of the value-source entity, assistant data (2) as assistant0, ...
     * of the assistant group.
     */
    public static List<DSField> generateFields(DynamicObjectCollection asstypes) {
        List<DSField> fields = new ArrayList<>();
        // Separate counters, so keys count per type: types 1, 2, 1 give basedata0, assistant0,
        // basedata1.
        int basedata = 0;
        int assistant = 0;
        for (DynamicObject row : asstypes) {
            // The dimension is the row's fbasedataid reference.
            DynamicObject asstype = row.getDynamicObject("fbasedataid");
            DSField field = new DSField();
            field.setDataType(asstype.getString("valuetype"));
            // Only "1" is base data; every other value type is built as assistant data.
            if ("1".equals(field.getDataType())) {
                field.setEntityId(asstype.getString("valuesource.number"));
                field.setFieldKey("basedata" + basedata++);
                // The caption is the value source's name, not the dimension's own.
                field.setFieldName(new LocaleString(asstype.getString("valuesource.name")));
            } else {
                field.setEntityId(asstype.getString("assistanttype.id"));
                field.setFieldKey("assistant" + assistant++);
                field.setFieldName(new LocaleString(asstype.getString("assistanttype.name")));
            }
            fields.add(field);
        }
        return fields;
    }
}
