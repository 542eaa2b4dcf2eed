/*
 * Shows the user's asset cards in a grid whose row operations open drawback, transfer or repair
 * bills, and whose toolbar "apply" item opens a new apply bill. afterCreateNewData loads the rows,
 * collects the cards that appear in repair bills with status A or B, and keeps their ids in a set
 * and in the page cache. It then hides operations on the first page. The grid bind listener
 * reloads those ids from the cache for later page binds and hides the same operations per row.
 * afterDoOperation reads the current row and hands its card, unit, storage place and status to
 * showBillForm.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.ArrayList;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FapHomeUtil;

/**
 * 资产卡片列表：提供领用、退还、转移、报修等单据入口
 */
public class FaAssetCardListWidgetPlugin extends AbstractFormPlugin {

    private static final String APPLY_ASSET = "apply_asset";
    private static final String ASSET_ID = "realcardid";
    private static final String ASSET_STATUS = "cardstatus";
    private static final String ASSET_UNIT = "assetunit";
    private static final String ASSET_STOREPLACE = "storeplace";

    /**
     * The cards of this page with a repair in progress. The set is this instance's own; the page
     * cache keeps the ids for the page's later requests, so other pages never change them.
     */
    private final Set<Long> existRepairRealIds = new HashSet<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, which handles the "apply" item.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(APPLY_ASSET);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                EntryGridBindDataListener.super.entryGridBindData(e);
                // This key must match the one written in afterCreateNewData.
                String cachedIds = getPageCache().get("exitRepairRealIds");
                if (cachedIds != null) {
                    existRepairRealIds.addAll(SerializationUtils.fromJsonStringToList(cachedIds, Long.class));
                }
                List<RowDataEntity> rows = e.getRows();
                for (RowDataEntity row : rows) {
                    // One list serves both checks, so a card under repair that is not READY gets a
                    // second hide call covering repair, withdraw and transfer.
                    List<String> opList = new ArrayList<>(1);
                    DynamicObject entry = row.getDataEntity();
                    //如果该卡片处于申请维修单
                    if (existRepairRealIds.contains(entry.getDynamicObject(ASSET_ID).getLong("id"))) {
                        opList.add("repair");
                        // Grid rows are addressed relative to the page being bound, so row 23 on a
                        // page starting at 20 is index 3.
                        entryGrid.hideOperateItems("operationcolumnap", row.getRowIndex() - e.getStartIndex(), opList);
                    }
                    //如果非READY状态，隐藏退还和转移
                    String cardstatus = entry.getString(ASSET_STATUS);
                    if (!BizStatusEnum.READY.name().equals(cardstatus)) {
                        opList.add("withdraw");
                        opList.add("transfer");
                        entryGrid.hideOperateItems("operationcolumnap", row.getRowIndex() - e.getStartIndex(), opList);
                    }
                }
            }
        });

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        //操作行
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        // realcardid must be set on the row, or this cast to DynamicObject throws before any
        // branch runs; a row without a storage place passes none.
        Object assetId = ((DynamicObject) this.getModel().getValue(ASSET_ID, index)).getString("id");
        DynamicObject storePlace = (DynamicObject) this.getModel().getValue(ASSET_STOREPLACE, index);
        Object storePlaceId = storePlace == null ? null : storePlace.getString("id");
        if (operateKey.equals("withdraw")) {
            // Withdraw and transfer pass the status as a string, while repair passes the raw model
            // value.
            Object status = this.getModel().getValue(ASSET_STATUS, index).toString();
            showBillForm(this.getView(), "fa_asset_drawback", assetId, (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId, status);
        } else if (operateKey.equals("transfer")) {
            String status = this.getModel().getValue(ASSET_STATUS, index).toString();
            showBillForm(this.getView(), "fa_asset_transfer", assetId, (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId, status);
        } else if (operateKey.equals("repair")) {
            showBillForm(this.getView(), "fa_apply_repair", assetId, (DynamicObject) this.getModel().getValue(ASSET_UNIT, index), storePlaceId, this.getModel().getValue(ASSET_STATUS, index));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals("apply")) {
            // With no card, the apply bill gets null card, status and place and an empty unit id.
            showBillForm(this.getView(), "fa_asset_apply", null, null, null, null);
        }
    }

    /**
     * <pre>
     *  加载卡片数据；存在暂存或已提交维修单的卡片隐藏报修操作，
     *  非READY状态的卡片隐藏退还和转移操作
     * </pre>
     *
     * @param e
     */
    @SuppressWarnings("unchecked")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clearing drops ids from any earlier load before the new ones are added.
        existRepairRealIds.clear();
        FapHomeUtil.loadData(this.getModel());
        this.getView().updateView("entryentity");
        EntryGrid entryGrid = this.getControl("entryentity");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        //所有行的实物卡片
        List<Long> realcardid = entryentity.stream().map(v -> v.getDynamicObject(ASSET_ID).getLong("id")).collect(Collectors.toList());
        //找到暂存或已提交的维修单
        List<Long> ids = QueryServiceHelper.query("fa_apply_repair", Fa.dot("entryentity", "realcard"), new QFilter[]{
                new QFilter(Fa.dot("entryentity", "realcard"), "in", realcardid),
                new QFilter("billstatus", "=", BillStatus.B).or("billstatus", "=", BillStatus.A)
        }).stream().map(v -> v.getLong(Fa.dot("entryentity", "realcard"))).collect(Collectors.toList());
        //有数据代表这些实物卡片已经申请了
        existRepairRealIds.addAll(ids);
        // The list is serialized as JSON, and the bind listener turns it back into Long values.
        this.getPageCache().put("exitRepairRealIds", SerializationUtils.toJsonString(ids));
        //如果该卡片处于申请维修单
        DynamicObject[] onePageEntities = this.getModel().getEntryEntity("entryentity", 0, entryGrid.getPageRow());
        for (DynamicObject entry : onePageEntities) {
            List<String> opList = new ArrayList<>(1);
            if (existRepairRealIds.contains(entry.getDynamicObject(ASSET_ID).getLong("id"))) {
                opList.add("repair");
                // On the first page the index in the full entry equals the row's index in the
                // grid.
                entryGrid.hideOperateItems("operationcolumnap", entryentity.indexOf(entry), opList);
            }
            //如果非READY状态，隐藏退还和转移
            String cardstatus = entry.getString(ASSET_STATUS);
            if (!BizStatusEnum.READY.name().equals(cardstatus)) {
                opList.add("withdraw");
                opList.add("transfer");
                entryGrid.hideOperateItems("operationcolumnap", entryentity.indexOf(entry), opList);
            }
        }
    }

    /**
     * 根据传参展示指定的单据
     *
     * @param view         当前页面view
     * @param formId       跳转的单据类型
     * @param realcardId   实物卡片id
     * @param assetunit    所属组织
     * @param storeplaceid 存放地点
     * @param cardstatus   当前卡片状态
     */
    private void showBillForm(IFormView view, String formId, Object realcardId, DynamicObject assetunit, Object storeplaceid, Object cardstatus) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.getCustomParams().put(ASSET_ID, realcardId);
        showParameter.getCustomParams().put(ASSET_STATUS, cardstatus);
        // A missing unit is sent as an empty string, otherwise as its primary key in text form.
        showParameter.getCustomParams().put("assetunitid", assetunit == null ? "" : String.valueOf(assetunit.getPkValue()));
        showParameter.getCustomParams().put("storeplaceid", storeplaceid);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

}
