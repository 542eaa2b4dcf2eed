/*
 * Runs the mobile inventory execution page. initEntity loads the user's inventory records,
 * narrowed to a task when a taskid custom parameter is present, and setEntryEntity turns them into
 * card rows while counting completed and loss rows. setSchemePal uses those counts for the
 * progress label, the status text and which buttons are visible. A row click opens a success, loss
 * or detail form according to the row's stateidentify. The buttons open scanning, the
 * completed-asset list, the entrust page or the task page. A row with no id of its own is shown as
 * an asset delegated from someone else, and its values come from the c-prefixed columns.
 */
package kd.fi.fa.inventory.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.inventory.mobile.updaterecord.AbstractFaMobListPlugin;

/**
 * 移动端盘点执行页
 */
public class FaInventoryMobilePlugin extends AbstractFaMobListPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("fastcheck", "complete", "inventory_entrust", "toinventorytask");
        ((CardEntry) this.getControl("entryentity")).addRowClickListener(this);

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        this.initEntity();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        final String key = source.getKey();
        switch (key) {
            case "fastcheck":
                MobileFormView view = (MobileFormView) this.getView();
                Long userId = ContextUtil.getUserId();
                String schemeId = this.getPageCache().get("schemeid");
                String schemeName = this.getPageCache().get("schemename");
                // Scanning receives the view, the user and the scheme id and name cached on the
                // page, with null for the third argument.
                FaInventMobUtil.scanInventory(view, userId, null, schemeId, schemeName);
                return;
            case "complete":
                // The completed-asset view opens as a list of bill fa_mobile shown through list
                // form fa_my_asset_template.
                this.showMobList("fa_mobile", "fa_my_asset_template", null, null);
                break;
            case "inventory_entrust":
                // The single entry entrust=TRUE is passed as a custom parameter to the
                // consignation form.
                Map<String, Object> paraMap = new HashMap<>(1);
                paraMap.put("entrust", Boolean.TRUE);
                this.showMob("fa_mobile_consignation", paraMap, null);
                break;
            case "toinventorytask":
                this.showMob("fa_mobile_invettask", null, null);
                break;
            default:
                break;
        }

    }

    /**
     * Opens a floating mobile list in app "fa". Caption and custom params are applied only when
     * they are non-null.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String caption) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");

        if (caption != null) {
            showParameter.setCaption(caption);
        }

        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Same as showMobList but opens a plain mobile form instead of a list.
     */
    private void showMob(String formId, Map<String, Object> paraMap, String caption) {
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId("fa");
        if (caption != null) {
            showParameter.setCaption(caption);
        }
        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }
        this.getView().showForm(showParameter);
    }


    @Override
    public void entryRowClick(final RowClickEvent evt) {
        Object source = evt.getSource();
        // Only row clicks coming from a card entry are handled. Other sources do nothing.
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            switch (entryKey) {
                case "entryentity":
                    // The row is taken from the model's current row index of entryentity, not from
                    // the event itself.
                    int selectedIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    String recordId = (String) this.getModel().getValue("recordid", selectedIndex);
                    // asset_cardid is stored as a String by setEntryEntity, so it is parsed to a
                    // Long here.
                    Long realCardId = Long.parseLong((String) this.getModel().getValue("asset_cardid", selectedIndex));
                    String state = (String) this.getModel().getValue("stateidentify", selectedIndex);
                    // A "A" row opens the success page and a "B" row opens the loss page. Rows
                    // with no stateidentify, which are the waiting rows, open the detail page with
                    // the card id.
                    if ("A".equals(state)) {
                        FaInventMobUtil.showBillForm(this.getView(), "fa_mobile_inventsuccess", recordId, null, null, null, null, null);
                        return;
                    } else if ("B".equals(state)) {
                        this.showLossBillForm("fa_mobile_inventloss", recordId);
                        return;
                    } else {
                        this.showBillDetailForm("fa_mobile_inventdetail", this.getModel().getValue("recordid", selectedIndex),realCardId);
                    }
                default:
            }
        }

    }


    /**
     * 盘点中初始化分录数据，以及盘点完成比例数据
     */

    private void initEntity() {
        // A taskid, when present, must be a Long because of this cast.
        MobileFormShowParameter params = (MobileFormShowParameter) this.getView().getFormShowParameter();
        Long taskid = (Long) params.getCustomParam("taskid");
        DataSet assetInventoryDs = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.TRUE, Boolean.TRUE);

        if (null != taskid) {
            // A present taskid narrows the rows to that task. For example, taskid 5 keeps only the
            // rows where inventorytask.id = 5.
            assetInventoryDs = assetInventoryDs.filter("inventorytask.id =" + taskid.toString());
        }
        if (null != assetInventoryDs) {
            setEntryEntity(assetInventoryDs);
        }
    }

    /**
     * 盘点中分录带入盘点数据
     *
     * @param assetInventorys 要带入实体的数据集（所有）
     */
    private void setEntryEntity(DataSet assetInventorys) {
        // length counts every row. completeCnt counts every row with state "A", whether found or
        // lost. lossCnt counts only the "A" rows with a negative difference.
        int completeCnt = 0;
        int lossCnt = 0;
        int length = 0;
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter("asset_cardid");
        int index = 0;
        for (Row assetInventory : assetInventorys) {
            length++;
            String status;
            BigDecimal difference;
            // A null id marks a record delegated to this user. Its display values, its "delegated
            // from" label and its state and difference (read through recordid) come from different
            // columns than the user's own records.
            if (null == assetInventory.get("id")) {
                String picture = assetInventory.getString("cpicturefield");
                if (!StringUtils.isEmpty(picture)) {
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("cpicturefield"));
                }
                setter.set("assetpicture", picture, index);
                setter.set("assetname", assetInventory.getString("cassetname"), index);
                setter.set("assetcategory", assetInventory.getString("cassetcategory"), index);
                setter.set("consignee", String.format(ResManager.loadKDString("委托自：%s", "FaInventoryMobilePlugin_0", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignor.name")), index);
                setter.set("specification", assetInventory.getString("cmodel"), index);
                setter.set("recordid", assetInventory.get("recordid"), index);
                setter.set("asset_cardid", assetInventory.getString("crealcard"), index);
                List<String> keys = new ArrayList<>(1);
                keys.add("consignor");
                // The consignor field is hidden on just this row, because a delegated-in record
                // shows the consignee label instead.
                setfieldVisible("entryentity", Boolean.FALSE, keys, this.getView(), index);
                status = assetInventory.getString("recordid.inventorystate");
                difference = assetInventory.getBigDecimal("recordid.difference");
            } else {
                String picture = assetInventory.getString("realcard.picturefield");
                if (!StringUtils.isEmpty(picture)) {
                    picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));
                }
                if (null != assetInventory.getString("consignee.name")) {
                    setter.set("consignor", String.format(ResManager.loadKDString("已委托：%s", "FaInventoryMobilePlugin_1", "fi-fa-formplugin", new Object[0]), assetInventory.getString("consignee.name")), index);
                }
                setter.set("assetpicture", picture, index);
                setter.set("assetname", assetInventory.getString("realcard.assetname"), index);
                setter.set("assetnumber", assetInventory.getString("realcard.number"), index);
                setter.set("specification", assetInventory.getString("realcard.model"), index);
                setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);
                setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);
                setter.set("recordid", assetInventory.get("id"), index);
                status = assetInventory.getString("inventorystate");
                difference = assetInventory.getBigDecimal("difference");
            }
            // Example: rows (A, 0), (A, -1) and (C, any) give completeCnt 2, lossCnt 1 and length
            // 3, so the progress label reads "2/3".
            if ("A".equals(status)) {
                if (difference.compareTo(BigDecimal.ZERO) >= 0) {
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", "A", index);
                    completeCnt += 1;
                } else {
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", "B", index);
                    lossCnt += 1;
                    completeCnt += 1;
                }
            } else {
                setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
            }
            index += 1;
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
        // Progress is computed only after the rows are committed, using the counts gathered in the
        // loop.
        this.setSchemePal(completeCnt, lossCnt, length);
    }

    /**
     * 显示盘点完成比例与盘点状态
     */
    private void setSchemePal(Integer completeCnt, Integer lossCnt, Integer length) {
        Label label = this.getControl("inventoryrate");

        // With no rows, only the entrust button is hidden. The rate label, the status text and the
        // complete/fastcheck buttons are left untouched.
        if (0 == length) {
            this.getView().setVisible(false, "inventory_entrust");
            return;
        }

        label.setText(completeCnt + "/" + length);
        Label allState = this.getControl("allstate");
        // The arguments are boxed Integers, so equals is used to compare values rather than object
        // references.
        if (completeCnt.equals(length)) {
            if (lossCnt > 0) {
                // A LabelAp built with a red fore color is sent as new control metadata for
                // allstate, which colours the loss message.
                LabelAp labelAp = new LabelAp();
                labelAp.setKey("allstate");
                labelAp.setForeColor("red");
                allState.setText(String.format(ResManager.loadKDString("盘点任务完成，其中%s项未完成盘点。", "FaInventoryMobilePlugin_2", "fi-fa-formplugin", new Object[0]), lossCnt));
                this.getView().updateControlMetadata(labelAp.getKey(), labelAp.createControl());
            } else {
                // In this branch completeCnt equals a non-zero length, so the integer division is
                // 1 and the "done" text is always set.
                if (completeCnt / length == 1) {
                    allState.setText(ResManager.loadKDString("盘点完成", "FaInventoryMobilePlugin_3", "fi-fa-formplugin", new Object[0]));
                }
            }
        } else {
            allState.setText(ResManager.loadKDString("盘点进度", "FaInventoryMobilePlugin_4", "fi-fa-formplugin", new Object[0]));
        }

        // When every row is done, complete is shown and fastcheck and entrust are hidden.
        // Otherwise complete and fastcheck are swapped back, and entrust visibility is not
        // changed.
        if (completeCnt.equals(length)) {
            this.getView().setVisible(true, "complete");
            this.getView().setVisible(false, "fastcheck");
            this.getView().setVisible(false, "inventory_entrust");
        } else {
            this.getView().setVisible(false, "complete");
            this.getView().setVisible(true, "fastcheck");
        }
    }

    /**
     * 显示单据详情页,当状态为“待盘点时”
     *
     * @param formId   打开的页面ID
     * @param recordId 盘点记录单ID
     */
    private void showBillDetailForm(String formId, Object recordId, Long realCardId) {
        // Passes the record id, the card id and the cached scheme id and name to the detail form.
        // Its close is reported back under the "showformdetail" action id.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        showParameter.setCustomParam("realCardId", realCardId);
        showParameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));
        this.getView().showForm(showParameter);
    }

    /**
     * 显示盘亏的详情页
     */
    private void showLossBillForm(String formId, String recordId) {
        // recordId must parse as a long. Only the reason field of that fa_inventory_record is
        // loaded.
        QFilter qrecord = new QFilter("id", "=", Long.parseLong(recordId));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", "reason", new QFilter[]{qrecord});
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", this.getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", this.getPageCache().get("schemename"));
        // The stored loss reason is handed to the loss page as detailreason.
        showParameter.setCustomParam("detailreason", record.getString("reason"));
        this.getView().showForm(showParameter);
    }

    /**
     * 设置某行或多行中的字段是否显示
     *
     * @param entityName 字段所在的实体
     * @param vi         字段的显示
     * @param keys       字段所有的key
     * @param view       表单视图
     * @param index      分录行号
     */
    private static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view, int index) {
        // One map is built per field key, holding the key, the visibility flag and a one-element
        // row array containing index.
        List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, Object> fieldMap = new HashMap<>();
            fieldMap.put("k", key);
            fieldMap.put("vi", vi);
            fieldMap.put("r", new int[]{index});
            allfieldMap.add(fieldMap);
        }
        Map<String, Object> fieldMaps = new HashMap<>();
        fieldMaps.put("v", allfieldMap);
        // The list of maps is wrapped with the fixed "o" value and nested twice in object arrays,
        // which is the argument shape passed to the client call below.
        fieldMaps.put("o", "126");
        Object[] fieldMapArr = new Object[]{fieldMaps};
        Object[] fieldArr = new Object[]{fieldMapArr};
        // The payload goes to the client through IClientViewProxy as the entity control's
        // "visible" method, so only the listed rows change.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", fieldArr);
    }

}
