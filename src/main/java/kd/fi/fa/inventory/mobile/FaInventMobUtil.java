package kd.fi.fa.inventory.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory counts on the phone.
 */
public class FaInventMobUtil {
    private static final String OWN_FIELDS = "id,realcard.id,realcard.number,realcard.assetname,realcard.model,realcard.picturefield,"
            + "realcard.assetcat.name,inventoryentrust.consignee.name consignee.name,inventorystate,difference,inventorytask.id";
    private static final String ENTRUSTED_FIELDS = "inventoryrecord recordid,inventoryrecord.realcard crealcard,"
            + "inventoryrecord.realcard.picturefield cpicturefield,inventoryrecord.realcard.assetname cassetname,"
            + "inventoryrecord.realcard.assetcat.name cassetcategory,inventoryrecord.realcard.model cmodel,consignor.name,"
            + "inventoryrecord.inventorystate recordid.inventorystate,inventoryrecord.difference recordid.difference";

    /**
     * The inventory records the user counts: those of cards the user uses and of tasks the user
     * checks (own rows), and with entrusted, those other users entrusted to the user (rows with no
     * id, their record in recordid). Open only: of schemes not closed and tasks in checking.
     */
    public static DataSet queryMobileInventAll(Long userId, Boolean withEntrusted, Boolean openOnly) {
        Set<Long> checkerTasks = QueryServiceHelper.query("fa_inventory_task", "id",
                new QFilter[] { new QFilter("inventorychecker", "=", userId) }).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        List<QFilter> own = new ArrayList<>();
        own.add(new QFilter("realcard.headuseperson", "=", userId).or(new QFilter("inventorytask", "in", checkerTasks)));
        List<QFilter> entrusted = new ArrayList<>();
        entrusted.add(new QFilter("consignee", "=", userId));
        if (Boolean.TRUE.equals(openOnly)) {
            own.add(new QFilter("inventorytask.inventschemeid.billstate", "!=", "C"));
            own.add(new QFilter("inventorytask.status", "=", "C"));
            entrusted.add(new QFilter("inventschemeentry.billstate", "!=", "C"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("fa_inventory_record", OWN_FIELDS, own.toArray(new QFilter[0]), "id")) {
            rows.add(row(r, OWN_FIELDS));
        }
        if (Boolean.TRUE.equals(withEntrusted)) {
            for (DynamicObject r : QueryServiceHelper.query("fa_inventory_entrust", ENTRUSTED_FIELDS, entrusted.toArray(new QFilter[0]), "id")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", null);
                row.putAll(row(r, ENTRUSTED_FIELDS));
                rows.add(row);
            }
        }
        return new DataSet(rows);
    }

    private static Map<String, Object> row(DynamicObject r, String fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : fields.split(",")) {
            String[] pathAlias = f.trim().split("\\s+");
            String key = pathAlias[pathAlias.length - 1];
            row.put(key, r.get(key));
        }
        return row;
    }
}
