/*
 * Lists the current user's inventory records as selectable cards so that chosen assets can be
 * handed to someone else. On creation the card entry is filled from
 * FaInventMobUtil.queryMobileInventAll(userId, FALSE, TRUE). Each search-box change clears the
 * entry and refills it with the rows whose asset name or number contains the typed text. The
 * "consignation" button gathers the recordid of every selected row and opens
 * fa_mobile_selectentrust with them, and "cancel" opens fa_mobile_inventpage.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.list.MobileSearch;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

/**
 * 盘点移动端资产委托
 */
public class FaInventoryMobileEntrustPlugin extends AbstractMobListPlugin implements RowClickEventListener, SelectRowsEventListener, MobileSearchTextChangeListener {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("consignation","cancel");
        ((CardEntry) this.getControl("entryentity")).addRowClickListener(this);
        // Text changes in the search box reach click(MobileSearchTextChangeEvent), which rebuilds
        // the card entry.
        MobileSearch search = this.getControl("mobilesearchap");
        search.addMobileSearchTextChangeListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initEntryEntity();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        final String key = source.getKey();
        // The dispatch is keyed on the control key registered in registerListener. Any other key
        // is ignored.
        switch (key) {
            case "consignation":
                CardEntry control = this.getControl("entryentity");
                int[] selectRows = control.getSelectRows();
                List<String> recordIds = new ArrayList<>(16);
                // An empty selection stops here with a business exception shown to the user, and
                // no form is opened.
                if (0 == selectRows.length) {
                    throw new KDBizException(ResManager.loadKDString("请先选择要委托的资产。", "FaInventoryMobileEntrustPlugin_0", "fi-fa-formplugin", new Object[0]));
                }
                for (int selectRow : selectRows) {
                    // The recordid column was filled per row by setEntryEntity, so each selected
                    // index maps to one inventory record id.
                    String recordId = (String) this.getModel().getValue("recordid", selectRow);
                    recordIds.add(recordId);
                }
                showEntrustBillDetailForm("fa_mobile_selectentrust", recordIds);
                return;

            case "cancel":
                showFaInventoryBillMobForm(this.getView());
                break;

            default:
                break;
        }
    }

    private void initEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // When the query yields no DataSet, the list stays empty and only the complete/fastcheck
        // visibility is switched.
        DataSet assetInventorys = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.FALSE,Boolean.TRUE);
        if (null != assetInventorys) {
            setEntryEntity(model, assetInventorys);
            // The DataSet is closed as soon as its rows have been copied into the model.
            assetInventorys.close();
        } else {
            this.getView().setVisible(true, "complete");
            this.getView().setVisible(false, "fastcheck");
        }
    }

    private void setEntryEntity(AbstractFormDataModel model, DataSet assetInventorys) {
        // Rows are written between beginInit and endInit, and updateView then pushes the rebuilt
        // entry to the client.
        model.beginInit();
        // The setter collects values by column and row index. The index advances once per DataSet
        // row, so all set calls in one pass share a row.
        TableValueSetter setter = new TableValueSetter("asset_cardid");
        int index = 0;
        for (Row assetInventory : assetInventorys) {
            String picture = assetInventory.getString("realcard.picturefield");
            // Only a non-empty picture value is turned into a real image path. An empty or null
            // value is stored as is.
            if (!StringUtils.isEmpty(picture)) {
                picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));
            }
            // The "delegated to" label is written only when the record has a consignee, and
            // otherwise that cell is left unset.
            if (null != assetInventory.getString("consignee.name")) {
                setter.set("consignor", String.format(ResManager.loadKDString("已委托：%s", "FaInventoryMobileEntrustPlugin_1", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignee.name")), index);
            }
            setter.set("assetpicture", picture, index);
            setter.set("assetname", assetInventory.getString("realcard.assetname"), index);
            setter.set("assetnumber", assetInventory.getString("realcard.number"), index);
            setter.set("specification", assetInventory.getString("realcard.model"), index);
            setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);
            setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);
            setter.set("recordid", assetInventory.get("id"), index);
            String status = assetInventory.getString("inventorystate");
            BigDecimal difference = assetInventory.getBigDecimal("difference");
            // Example: state "A" with difference 0 gives INVENTORYED and stateidentify "A". State
            // "A" with difference -1 gives INVENTORYLOSS and "B". Any other state gives
            // WAITINVENTORY and leaves stateidentify unset.
            if ("A".equals(status)) {
                if (difference.compareTo(BigDecimal.ZERO) >= 0) {
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", "A", index);
                } else {
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", "B", index);
                }
            } else {
                setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
            }
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void showEntrustBillDetailForm(String formId, List<String> recordIds) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        String records = SerializationUtils.toJsonString(recordIds);
        showParameter.setCustomParam("recordid", records);
        showParameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));
        this.getView().showForm(showParameter);
    }

    private static void showFaInventoryBillMobForm(IFormView view) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(mobileFormShowParameter);
    }


    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String text = mobileSearchTextChangeEvent.getText();
        // Existing rows are deleted first so the search results replace the list instead of being
        // appended to it.
        this.getModel().deleteEntryData("entryentity");
        this.getView().updateView("entryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // Every text change re-runs the full query and then narrows it in memory.
        DataSet allInventorys = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.FALSE,Boolean.TRUE);
        // Quotes in the text are doubled, so it stays a string literal of the filter.
        String literal = text.replace("'", "''");
        // Example: typing "pc" keeps the rows whose asset name or asset number contains "pc"
        // anywhere.
        DataSet assetInventorys = allInventorys.filter("realcard.assetname like '%"+literal+"%' or realcard.number like '%"+literal+"%'" );
        if (null != assetInventorys) {
            setEntryEntity(model, assetInventorys);
            assetInventorys.close();
        }
        // The unfiltered DataSet is closed separately from the filtered one.
        allInventorys.close();
    }

}
