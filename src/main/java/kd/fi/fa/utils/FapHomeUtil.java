package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.ContextUtil;

/**
 * The home-page widgets of my assets.
 */
public class FapHomeUtil {

    /**
     * Fills the entry with the current user's audited cards in use (not deleted, backup or
     * stored): the card, its status, asset unit and store place.
     */
    public static void loadData(IDataModel model) {
        QFilter[] filters = { new QFilter("headuseperson", "=", ContextUtil.getUserId()), new QFilter("billstatus", "=", "C"),
                new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()), new QFilter("isbak", "=", false),
                new QFilter("isstoraged", "=", false) };
        TableValueSetter rows = new TableValueSetter();
        // The index is bumped on the last field of each card, so all four values of a card land on
        // the same row.
        int i = 0;
        // Rows are ordered by card number. With no cards the entry ends up empty after the delete
        // below.
        for (DynamicObject card : QueryServiceHelper.query("fa_card_real", "id,bizstatus,assetunit,storeplace", filters, "number")) {
            rows.set("realcardid", card.get("id"), i);
            rows.set("cardstatus", card.get("bizstatus"), i);
            rows.set("assetunit", card.get("assetunit"), i);
            rows.set("storeplace", card.get("storeplace"), i++);
        }
        ((AbstractFormDataModel) model).deleteEntryData("entryentity");
        ((AbstractFormDataModel) model).batchCreateNewEntryRow("entryentity", rows);
    }
}
