package kd.fi.fa.inventory.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory counts on the phone.
 */
public class FaInventMobUtil {
    /**
     * Each entry is a path with an optional alias after a space. row() keys the value by the
     * alias, or by the path when no alias is given.
     */
    private static final String OWN_FIELDS = "id,realcard.id,realcard.number,realcard.assetname,realcard.model,realcard.picturefield,"
            + "realcard.assetcat.name,inventoryentrust.consignee.name consignee.name,inventorystate,difference,inventorytask.id";
    /**
     * Entrusted rows read the record through recordid. The aliased fields come under their alias;
     * recordid.inventorystate and recordid.difference keep the full path as key.
     */
    private static final String ENTRUSTED_FIELDS = "recordid,recordid.realcard crealcard,"
            + "recordid.realcard.picturefield cpicturefield,recordid.realcard.assetname cassetname,"
            + "recordid.realcard.assetcat.name cassetcategory,recordid.realcard.model cmodel,consignor.name,"
            + "recordid.inventorystate,recordid.difference";

    /**
     * The inventory records the user counts: those of cards the user uses and of tasks the user
     * checks (own rows), and with entrusted, those other users entrusted to the user (rows with no
     * id, their record in recordid). Open only: of schemes not closed and tasks in checking.
     */
    public static DataSet queryMobileInventAll(Long userId, Boolean withEntrusted, Boolean openOnly) {
        // Queried first so the record filter can name the user's tasks by id.
        Set<Long> checkerTasks = QueryServiceHelper.query("fa_inventory_task", "id",
                new QFilter[] { new QFilter("inventorychecker", "=", userId) }).stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        List<QFilter> own = new ArrayList<>();
        // One OR condition: a card the user uses, or a task the user checks. The open-only filters
        // below are added to it as further conditions.
        own.add(new QFilter("realcard.headuseperson", "=", userId).or(new QFilter("inventorytask", "in", checkerTasks)));
        List<QFilter> entrusted = new ArrayList<>();
        entrusted.add(new QFilter("consignee", "=", userId));
        // Boolean.TRUE.equals makes a null flag count as false, here and for withEntrusted.
        if (Boolean.TRUE.equals(openOnly)) {
            // Open means the scheme is not closed (billstate C) and the task status is C
            // (checking). Entrusted rows test only the scheme.
            own.add(new QFilter("inventorytask.inventschemeid.billstate", "!=", "C"));
            own.add(new QFilter("inventorytask.status", "=", "C"));
            entrusted.add(new QFilter("inventschemeentry.billstate", "!=", "C"));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Own rows are ordered by record id, and all of them come before the entrusted rows.
        for (DynamicObject r : QueryServiceHelper.query("fa_inventory_record", OWN_FIELDS, own.toArray(new QFilter[0]), "id")) {
            rows.add(row(r, OWN_FIELDS));
        }
        if (Boolean.TRUE.equals(withEntrusted)) {
            for (DynamicObject r : QueryServiceHelper.query("fa_inventory_entrust", ENTRUSTED_FIELDS, entrusted.toArray(new QFilter[0]), "id")) {
                Map<String, Object> row = new LinkedHashMap<>();
                // id goes first and stays null, so an entrusted row can be told from an own row by
                // its id; putAll adds no id, since ENTRUSTED_FIELDS has none.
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
            // Split on whitespace: "inventoryentrust.consignee.name consignee.name" gives the key
            // "consignee.name", and "id" gives "id".
            String[] pathAlias = f.trim().split("\\s+");
            String key = pathAlias[pathAlias.length - 1];
            // Read back by that same key, so the query must return the column under its alias.
            row.put(key, r.get(key));
        }
        return row;
    }

    /** The records of these ids with their scheme and task. */
    public static DynamicObjectCollection queryInventRecord(List<Long> recordIds) {
        return QueryServiceHelper.query("fa_inventory_record", "id,inventschemeentry.id,inventorytask.id",
                new QFilter[] { new QFilter("id", "in", recordIds) });
    }

    /** Shows a record's form on the phone, with the scheme, the card and the caption given. */
    public static void showBillForm(IFormView view, String formId, String recordId, String schemeId, String schemeName, Long realCardId,
            String caption, CloseCallBack closeCallBack) {
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCustomParam("recordid", recordId);
        parameter.setCustomParam("schemeid", schemeId);
        parameter.setCustomParam("schemename", schemeName);
        parameter.setCustomParam("realCardId", realCardId);
        // Without a caption the form keeps its own.
        if (caption != null) {
            parameter.setCaption(caption);
        }
        // The callback reaches the opener when the form closes.
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /** Asks the phone to scan a card's code for the user's count of the scheme (the code, when known, goes along). */
    public static void scanInventory(MobileFormView view, Long userId, String barcode, String schemeId, String schemeName) {
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("userid", userId);
        args.put("barcode", barcode);
        args.put("schemeid", schemeId);
        args.put("schemename", schemeName);
        // The phone runs scanCode with these arguments; barcode may be null when no code is known.
        view.getService(IClientViewProxy.class).addAction("scanCode", args);
    }
}
