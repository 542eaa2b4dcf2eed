/*
 * Lists the user's asset cards and opens new application, transfer, drawback or repair bills from
 * the entry rows. When new data is created, afterCreateNewData fills the "entryentity" rows
 * through FapHomeUtil.loadData. It then finds which of those cards sit on repair bills in status A
 * or B and hides the repair button on their rows. The found ids are also written to the page cache
 * under "exitRepairRealIds". The bind-data listener added in registerListener reads that key back
 * and hides the same buttons each time rows are bound. Button clicks read the current row's card,
 * unit, store place and status and pass them to the opened bill.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FapHomeUtil;

/**
 * 我的资产动态表单插件
 *
 */
public class FaAssetCardWidgetPlugin extends AbstractFormPlugin {
    /** 控件Key：资产申请按钮 */
    private static final String APPLY_ASSET = "apply_asset";
    /** 实物卡片 */
    private static final String ASSET_ID = "realcardid";
    /** 卡片状态 */
    private static final String ASSET_STATUS = "cardstatus";
    /**
     * Keys of the unit and store place cells of the current row, read on click and passed on to
     * the opened bill.
     */
    private static final String ASSET_UNIT = "assetunit";
    private static final String ASSET_STOREPLACE = "storeplace";

    /**
     * Keys of the per-row buttons inside the card entry; each is also registered as a click
     * listener.
     */
    private static final String BTN_TRANS = "btn_trans";
    private static final String BTN_DRAWBACK = "btn_drawback";
    private static final String BTN_REPAIR = "btn_repair";

    /**
     * The cards of this page with a repair in progress. The set is this instance's own; the page
     * cache keeps the ids for the page's later requests, so other pages never change them.
     */
    private final Set<Long> existRepairRealIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 事件绑定
        this.addClickListeners(APPLY_ASSET, BTN_TRANS, BTN_DRAWBACK, BTN_REPAIR);
        // Fetched as EntryGrid to attach the listener, but cast to CardEntry inside it, because
        // hiding a child control per row needs the card-entry API.
        EntryGrid cardEntry = this.getView().getControl("entryentity");
        cardEntry.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                EntryGridBindDataListener.super.entryGridBindData(e);
                // Same key that afterCreateNewData writes; before that write nothing is cached,
                // and only ids already in the set are used.
                String cachedIds = getPageCache().get("exitRepairRealIds");
                if (cachedIds != null) {
                    // Adding to a set means repeated binds of the same page do not pile up
                    // duplicate ids.
                    existRepairRealIds.addAll(SerializationUtils.fromJsonStringToList(cachedIds, Long.class));
                }
                List<RowDataEntity> rows = e.getRows();
                for (RowDataEntity row : rows) {
                    DynamicObject entry = row.getDataEntity();
                    // Each bound row whose card id is in the set gets its repair button hidden;
                    // other rows are left as bound.
                    if(existRepairRealIds.contains(entry.getDynamicObject(ASSET_ID).getLong("id"))) {
                        ((CardEntry)cardEntry).setChildVisible(false, row.getRowIndex(), BTN_REPAIR);
                    }
                }
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        //只有申请是新增卡片形式，弹出新增空卡
        if(APPLY_ASSET.equals(key)) {
            // All four params are null here, so the custom params carry null card, status and
            // store place, and "assetunitid" becomes "".
            this.showBillForm(this.getView(), "fa_asset_apply", null, null, null, null);
            return;
        }
        // Transfer, drawback and repair act on the entry's current row, whose values are read by
        // this index.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // The card id is passed on as a string taken from the card's "id" field.
        Object realcardId = ((DynamicObject)this.getModel().getValue(ASSET_ID, index)).getString("id");
        switch (key) {
            case BTN_TRANS:
                this.showBillForm(this.getView(), "fa_asset_transfer", realcardId, (DynamicObject)this.getModel().getValue(ASSET_UNIT, index), this.getModel().getValue(ASSET_STOREPLACE, index), this.getModel().getValue(ASSET_STATUS, index));
                break;
            case BTN_DRAWBACK:
                this.showBillForm(this.getView(), "fa_asset_drawback", realcardId, (DynamicObject)this.getModel().getValue(ASSET_UNIT, index), this.getModel().getValue(ASSET_STOREPLACE, index), this.getModel().getValue(ASSET_STATUS, index));
                break;
            case BTN_REPAIR:
                this.showBillForm(this.getView(), "fa_apply_repair", realcardId, (DynamicObject)this.getModel().getValue(ASSET_UNIT, index), this.getModel().getValue(ASSET_STOREPLACE, index), this.getModel().getValue(ASSET_STATUS, index));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Cleared so that only ids found by this call's query count for the rows loaded below.
        existRepairRealIds.clear();

        // Must run before the query, which takes its card ids from the rows this fills.
        FapHomeUtil.loadData(this.getModel());

        //查询当前申请中维修单里还没确认的卡片
        CardEntry cardEntry = this.getView().getControl("entryentity");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // One id per row, in row order; with no rows the "in" filter gets an empty list.
        List<Long> realcardid = entryentity.stream().map(v -> v.getDynamicObject(ASSET_ID).getLong("id")).collect(Collectors.toList());
        // Selects entryentity.realcard from repair bills in status B or A that point at any listed
        // card; each matching entry row yields one id, so a card can appear more than once.
        List<Long> ids = QueryServiceHelper.query("fa_apply_repair",
                Fa.dot("entryentity", "realcard"),
                new QFilter[]{new QFilter(Fa.dot("entryentity", "realcard"), "in", realcardid),
                        new QFilter("billstatus", "=", BillStatus.B).or("billstatus", "=", BillStatus.A)})
                .stream().map(v -> v.getLong(Fa.dot("entryentity", "realcard"))).collect(Collectors.toList());
        existRepairRealIds.addAll(ids);
        // Stores the query result as JSON so that later binds of this page can rebuild the set.
        this.getPageCache().put("exitRepairRealIds", SerializationUtils.toJsonString(ids));

        // 申请中的维修单中的卡片的分录的维修按钮隐藏
        int i = 0;
        // i counts rows because the for-each gives no index; it follows the same order as the
        // collection the ids came from.
        for (DynamicObject entry : entryentity) {
            if(existRepairRealIds.contains(entry.getDynamicObject(ASSET_ID).getLong("id"))) {
                cardEntry.setChildVisible(false, i, BTN_REPAIR);
            }
            i++;
        }
        // Refreshes the entry so the hidden buttons reach the client.
        this.getView().updateView("entryentity");
    }

    /**
     * Packs the card id, card status, unit primary key and store place into the bill's custom
     * params under "realcardid", "cardstatus", "assetunitid" and "storeplaceid". It then opens the
     * bill as a new main tab. The unit goes in as a string, for example a pk of 1001 becomes
     * "1001", or "" when no unit is given.
     */
    private void showBillForm(IFormView view, String formId, Object realcardId, DynamicObject assetunit, Object storeplaceid, Object cardstatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put(ASSET_ID, realcardId);
        showParameter.getCustomParams().put(ASSET_STATUS, cardstatus);
        showParameter.getCustomParams().put("assetunitid", assetunit==null?"": String.valueOf(assetunit.getPkValue()));
        showParameter.getCustomParams().put("storeplaceid", storeplaceid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
