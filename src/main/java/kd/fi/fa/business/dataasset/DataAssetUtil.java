package kd.fi.fa.business.dataasset;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data assets (fa_dataasset_card) and their detail rows (fa_dataassetdetail_base): the quantity in
 * effect is that of the latest enabled detail.
 */
public class DataAssetUtil {
    /** The detail fields whose edit makes the user the row's modifier. */
    public static final List<String> NEED_UPDATE_DETAIL_MDF_TIME_FIELDS = Arrays.asList("detailname", "detailqty", "detailsupplier", "detailremark",
            "detailmdftime");

    private static final String DETAIL_FIELDS = "id,detailname,detailqty,detailsupplier,detailremark,detailstatus,detailmodifer,detailmdftime,detailunit";

    /** Fills the entry with the asset's latest detail rows (at most so many), in the order of their effective times. */
    public static void fillEntry(Object dataAssetId, AbstractFormDataModel model, IFormView view, String entryKey, int maxRows) {
        // The details come newest first.
        DynamicObjectCollection details = QueryServiceHelper.query("fa_dataassetdetail_base", DETAIL_FIELDS,
                new QFilter[] { new QFilter("dataasset", "=", dataAssetId) }, "detailmdftime desc");
        TableValueSetter setter = new TableValueSetter();
        // maxRows of zero or less fills no rows.
        int rows = Math.min(maxRows, details.size());
        for (int i = 0; i < rows; i++) {
            // Takes the newest rows and writes them oldest first. With 5 details and maxRows 3,
            // entry rows 0, 1 and 2 get the third newest, second newest and newest.
            DynamicObject detail = details.get(rows - 1 - i);
            for (String field : DETAIL_FIELDS.split(",")) {
                setter.set(field, detail.get(field), i);
            }
            // A detail without a time shows "null".
            setter.set("detailmdftimetext", String.valueOf(detail.getDate("detailmdftime")), i);
        }
        // Init mode builds the rows without firing change events. Deleting first replaces the rows
        // instead of adding to them.
        model.beginInit();
        model.deleteEntryData(entryKey);
        model.batchCreateNewEntryRow(entryKey, setter);
        model.endInit();
        view.updateView(entryKey);
    }

    /** The id of the reference in the field, or null. */
    public static Object getBaseDataId(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getPkValue();
    }

    /**
     * Sets the asset's scale quantity and last modify time from its latest enabled detail, unless
     * another change came first (its last modify time is no longer the one given): then false.
     */
    public static boolean updateDataAsset(DBRoute route, Object dataAssetId, Date lastModifyTime, Object modifier) {
        // Only the newest enabled detail counts.
        List<DynamicObject> enabled = QueryServiceHelper.query("fa_dataassetdetail_base", "detailqty,detailmdftime", new QFilter[] {
                new QFilter("dataasset", "=", dataAssetId), new QFilter("detailstatus", "=", DetailStatusEnum.ENABLE.getValue()) }, "detailmdftime desc", 1);
        DynamicObject latest = enabled.isEmpty() ? null : enabled.get(0);
        // With no enabled detail, the quantity becomes zero and the time null.
        BigDecimal qty = latest == null ? BigDecimal.ZERO : latest.getBigDecimal("detailqty");
        Date time = latest == null ? null : latest.getDate("detailmdftime");
        List<DynamicObject> current = QueryServiceHelper.query("fa_dataasset_card", "lastmodifytime", new QFilter[] { new QFilter("id", "=", dataAssetId) });
        // The asset no longer exists, so nothing is written.
        if (current.isEmpty()) {
            return false;
        }
        Date stored = current.get(0).getDate("lastmodifytime");
        // The stored time must equal the given one to the millisecond, or both must be null.
        // Otherwise another change came first.
        if (stored == null ? lastModifyTime != null : lastModifyTime == null || stored.getTime() != lastModifyTime.getTime()) {
            return false;
        }
        // True only when exactly one row was updated.
        return DB.execute(route, "UPDATE t_fa_dataasset SET fscaleqty = ?, flastmodifytime = ? WHERE fid = ?", new Object[] { qty, time, dataAssetId }) == 1;
    }
}
