/*
 * Lets the current mobile user hand a set of asset inventory records to another user for counting.
 * When the page opens, the record ids passed in the "recordid" custom parameter (a JSON list of
 * longs) are queried and shown as card rows, sorted with pending records first, then losses, then
 * counted ones. Tapping a row opens the success, loss or detail form, chosen by the row's state
 * mark. On submit, the records' earlier delegation rows are deleted and new ones are saved, the
 * matching backlog rows are pointed at them, the chosen consignee is messaged once per distinct
 * task, and the main inventory page opens again.
 */
package kd.fi.fa.inventory.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fa.business.InventMobileEnum;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

/**
 * @Description 委托盘点
 */
public class FaSelectEntrustMobilePlugin extends AbstractMobListPlugin implements RowClickEventListener, SelectRowsEventListener {

    /**
     * Columns read from fa_inventory_record; the realcard.* paths pull properties of the linked
     * asset card into the same query.
     */
    private static final String FIELDS = "id,realcard.number,realcard.billno,realcard.id,realcard.assetname," +
            "realcard.picturefield,realcard.model,realcard.assetcat.name,difference,inventorystate";
    private static final String CHECKER = "realcard.headuseperson";
    /**
     * Value written to the row field stateidentify for counted records. The sort expression in
     * initEntryEntity also compares inventorystate with the literal 'A'.
     */
    private static final String INVENTORYED = "A";
    /**
     * Value written to stateidentify for records counted short; rows still waiting get no mark.
     */
    private static final String INVENTORYLOSS = "B";
    /**
     * Name of the computed sort column that initEntryEntity adds and setEntryRows reads back.
     */
    private static final String FORSORT = "forsort";

    @Override
    public void registerListener(EventObject e) {
        // The button keys are matched literally in click, so "cancle" has to keep this spelling in
        // both places.
        addClickListeners("cancle", "submit");
        this.<CardEntry>getControl("entryentity").addRowClickListener(this);
        this.<CardEntry>getControl("entryentity").addSelectRowsListener(this);
        BasedataEdit selectMan = this.<BasedataEdit>getControl("selectman");
        // ContextUtil.getUserId() runs inside the lambda, so the user is read each time the F7
        // opens, not once at registration.
        selectMan.addBeforeF7SelectListener(evt -> beforeSelectManSelect(evt, ContextUtil.getUserId()));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initEntryEntity();
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "submit": {
                // The current user is recorded as consignor on every new delegation row and is
                // also the sender name in the message.
                Long userId = ContextUtil.getUserId();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
                DynamicObject selectMan = getModel().getDataEntity().getDynamicObject("selectman");
                if (null == selectMan) {
                    // Thrown before anything is read or written, so an unset consignee leaves the
                    // stored delegations untouched.
                    throw new KDBizException(ResManager.loadKDString("请先指定受托人。", "FaSelectEntrustMobilePlugin_0", "fi-fa-formplugin"));
                }
                List<Long> inventoryTaskPks = new ArrayList<>(entryEntity.size());
                Object selectManId = selectMan.get("id");
                List<DynamicObject> saveData = new ArrayList<>(entryEntity.size());
                String ids = (String) getView().getFormShowParameter().getCustomParam("recordid");
                // Parses the same id list that initEntryEntity used to build the rows, so the ids
                // used for deletion match the ids shown.
                List<Long> recordid = SerializationUtils.fromJsonStringToList(ids, long.class);
                //查询盘点记录信息
                DynamicObjectCollection records = FaInventMobUtil.queryInventRecord(recordid);
                // Maps each record id to its record so the loop can copy the scheme entry and task
                // without another query per row.
                Map<Long, DynamicObject> recordMap = new HashMap<>();
                for (DynamicObject dy : records) {
                    recordMap.put(dy.getLong("id"), dy);
                }
                if (entryEntity.size() == 0) {
                    // This check runs only after the records have been queried, but still before
                    // any delete or save.
                    throw new KDBizException(ResManager.loadKDString("页面无盘点数据。", "FaSelectEntrustMobilePlugin_1",
                            "fi-fa-formplugin"));
                } else {
                    for (DynamicObject dy : entryEntity) {
                        Object realCardId = dy.get("asset_cardid");
                        // The row stores the record id as text, so it is parsed back to a long
                        // here.
                        Long recordId = Long.parseLong(dy.getString("recordid"));
                        DynamicObject consignationRecord = BusinessDataServiceHelper.newDynamicObject("fa_inventory_entrust");
                        consignationRecord.set("realcard", realCardId);
                        consignationRecord.set("consignor", userId);
                        consignationRecord.set("consignee", selectManId);
                        consignationRecord.set("recordid", recordId);
                        saveData.add(consignationRecord);
                        Long inventschemeentry = 0L;
                        Long taskId = 0L;
                        // If a row's record was not found, both the scheme entry and the task stay
                        // 0, and the task id 0 is still added to the message list.
                        if (recordMap.containsKey(recordId)) {
                            inventschemeentry = recordMap.get(recordId).getLong("inventschemeentry.id");
                            taskId = recordMap.get(recordId).getLong("inventorytask.id");
                        }
                        consignationRecord.set("inventschemeentry", inventschemeentry);
                        consignationRecord.set("inventorytask", taskId);
                        inventoryTaskPks.add(taskId);
                    }
                    // Every earlier delegation for these records is removed first, so delegating
                    // again replaces the consignee instead of adding a second row for the same
                    // record.
                    QFilter qRecordId = new QFilter("recordid", "in", recordid);
                    //执行删除
                    DeleteServiceHelper.delete("fa_inventory_entrust", new QFilter[]{qRecordId});
                    if (saveData.size() > 0) {
                        //执行添加
                        DynamicObject[] save = SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
                        if (save.length > 0) {
                            // Maps record id to the id of its new delegation row. For example,
                            // record 101 saved as delegation 9001 gives 101 → 9001.
                            Map<Long, Long> map = new HashMap<>(save.length);
                            for (DynamicObject dynamicObject : save) {
                                map.put(dynamicObject.getLong("recordid"), dynamicObject.getLong("id"));
                            }
                            // Backlog rows are looked up by the record ids themselves, so a
                            // backlog row is updated only when its id equals a record id; using
                            // the map above, backlog 101 then gets inventoryentrust 9001.
                            DynamicObject[] inventoryBacklogs = BusinessDataServiceHelper.load("fa_inventory_backlog",
                                    "id,inventoryentrust", new QFilter[]{new QFilter("id", "in", map.keySet())});
                            for (DynamicObject inventoryBacklog : inventoryBacklogs) {
                                inventoryBacklog.set("inventoryentrust", map.get(inventoryBacklog.getLong("id")));
                            }
                            SaveServiceHelper.update(inventoryBacklogs);
                            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id, name", new QFilter[]{new QFilter("id", "=", userId)});
                            // The count in the text is the number of entry rows, that is the
                            // number of assets, not the number of distinct tasks.
                            String msg = String.format(ResManager.loadKDString("%1$s将%2$s个资产委托给您盘点，请及时处理。", "FaSelectEntrustMobilePlugin_9", "fi-fa-formplugin"), user.getString("name"), entryEntity.size());
                            String title = ResManager.loadKDString("委托盘点通知", "FaSelectEntrustMobilePlugin_4", "fi-fa-formplugin");
                            sendMessage(msg, title, selectMan.getLong("id"), inventoryTaskPks);
                            getView().showSuccessNotification(ResManager.loadKDString("委托成功。", "FaSelectEntrustMobilePlugin_5", "fi-fa-formplugin"));
                        }
                    }
                }
                // Runs after a successful submit as well as for cancel, so either button leaves
                // this page for the inventory page.
                showFaInventoryMobForm(getView());
            }
            break;
            case "cancle": {
                showFaInventoryMobForm(getView());
            }
            break;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            CardEntry cardEntry = (CardEntry) source;
            String entryKey = cardEntry.getEntryKey();
            if ("entryentity".equals(entryKey)) {
                // The clicked row is taken from the model's current row index for the entry, not
                // from the event.
                int selectedIndex = getModel().getEntryCurrentRowIndex("entryentity");
                String recordId = (String) getModel().getValue("recordid", selectedIndex);
                String state = (String) getModel().getValue("stateidentify", selectedIndex);
                // Rows marked A open the success form, rows marked B open the loss form, and
                // unmarked (waiting) rows open the detail form.
                if (FaSelectEntrustMobilePlugin.INVENTORYED.equals(state)) {
                    FaInventMobUtil.showBillForm(getView(), "fa_mobile_inventsuccess", recordId, null, null, null, null, null);
                } else if (FaSelectEntrustMobilePlugin.INVENTORYLOSS.equals(state)) {
                    showLossBillForm("fa_mobile_inventloss", recordId);
                } else {
                    showBillDetailForm("fa_mobile_inventdetail", getModel().getValue("recordid", selectedIndex));
                }
            }
        }
    }

    /**
     * 启动移动端盘点表单
     */
    public static void showFaInventoryMobForm(IFormView view) {
        // Both submit and cancel use this to go back to the main inventory page, opened as a
        // floating form.
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        view.showForm(mobileFormShowParameter);
    }

    /**
     * Runs on afterCreateNewData, so the rows are built once when the page's data is created.
     */
    private void initEntryEntity() {
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        String recordid = (String) getView().getFormShowParameter().getCustomParam("recordid");
        List<Long> ids = SerializationUtils.fromJsonStringToList(recordid, long.class);
        QFilter qRecordId = new QFilter("id", "in", ids);
        DataSet assetInventDataSet = QueryServiceHelper.queryDataSet(FaSelectEntrustMobilePlugin.class.getName(), "fa_inventory_record",
                FIELDS, new QFilter[]{qRecordId}, null);
        // Gives each record a sort key: any state other than A gives 1 (waiting); state A with
        // difference ≥ 0 gives 3 (counted); state A with difference -2 gives 2 (loss). The
        // ascending sort then lists waiting, loss and counted rows in that order.
        DataSet dataSet = assetInventDataSet.addField("case when inventorystate != 'A' then 1 else case when difference >= 0 then 3 else 2 end end", FORSORT);
        DataSet result = dataSet.orderBy(new String[]{FORSORT});
        setEntryRows(model, result);
        // Each of the three data sets is closed once the rows have been copied into the model.
        result.close();
        dataSet.close();
        assetInventDataSet.close();
    }

    private void setEntryRows(AbstractFormDataModel model, DataSet assetInventorys) {
        // The rows are created between beginInit and endInit, and updateView then sends the filled
        // entry to the client.
        model.beginInit();
        // The setter gathers values by row index; batchCreateNewEntryRow then creates one entry
        // row for each index that was filled.
        TableValueSetter setter = new TableValueSetter(new String[]{"asset_cardid"});
        int index = 0;
        for (Row assetInventory : assetInventorys) {
            String picture = assetInventory.getString("realcard.picturefield");
            // Only a non-empty picture value is passed to ImageUtil; an empty one is stored as it
            // is.
            if (!StringUtils.isEmpty(picture)) {
                picture = ImageUtil.getImageTruePath(assetInventory.getString("realcard.picturefield"));
            }
            setter.set("assetpicture", picture, index);//资产图片
            setter.set("assetname", assetInventory.getString("realcard.assetname"), index);// 资产名称
            setter.set("assetnumber", assetInventory.getString("realcard.number"), index);// 资产编号
            setter.set("specification", assetInventory.getString("realcard.model"), index);// 型号
            setter.set("assetcategory", assetInventory.getString("realcard.assetcat.name"), index);// 资产类别
            setter.set("asset_cardid", assetInventory.getString("realcard.id"), index);// 资产卡片ID
            // Stored as the record's long id; submit and row click later read it back as a string.
            setter.set("recordid", assetInventory.getLong("id"), index);// 盘点记录ID
            int forSort = assetInventory.getInteger(FORSORT);// 盘点状态
            // Key 1 sets only the status text, so waiting rows have no stateidentify, and
            // entryRowClick then opens the detail form for them.
            switch (forSort) {
                case 1: {
                    setter.set("completestate", InventMobileEnum.WAITINVENTORY.getName(), index);
                }
                break;
                case 2: {
                    setter.set("completestate", InventMobileEnum.INVENTORYLOSS.getName(), index);
                    setter.set("stateidentify", FaSelectEntrustMobilePlugin.INVENTORYLOSS, index);
                }
                break;
                case 3: {
                    setter.set("completestate", InventMobileEnum.INVENTORYED.getName(), index);
                    setter.set("stateidentify", FaSelectEntrustMobilePlugin.INVENTORYED, index);
                }
                break;
            }
            index++;
        }
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        getView().updateView("entryentity");
    }

    private void sendMessage(String content, String title, Long userId, List<Long> inventoryTaskPks) {
        MessageInfo message = new MessageInfo();
        message.setType("message");
        // Any non-empty title is used; an empty or null title falls back to a default text.
        if (kd.bos.fs.util.StringUtils.isNotEmpty(title)) {
            message.setTitle(title);
        } else {
            message.setTitle(ResManager.loadKDString("人人资产-盘点", "FaSelectEntrustMobilePlugin_6", "fi-fa-formplugin"));
        }
        // One message goes out per distinct task, not per entry row. Five assets under the same
        // task send one message with that task id, and one success notice.
        for (Long inventoryTaskPk : new LinkedHashSet<>(inventoryTaskPks)) {
            // A single MessageInfo is reused across the loop; every field it needs is set again
            // for each task before it is sent.
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(userId);
            message.setUserIds(userIds);
            message.setSenderId(ContextUtil.getUserId());
            message.setSendTime(new Date(System.currentTimeMillis()));
            message.setEntityNumber("fa_inventory_task");
            message.setBizDataId(inventoryTaskPk);
            message.setTag(ResManager.loadKDString("人人资产", "FaSelectEntrustMobilePlugin_7", "fi-fa-formplugin"));
            String clientUrl = UrlService.getDomainContextUrl();
            StringBuilder urlWithEncodedParams = new StringBuilder(clientUrl);
            // A slash is added when the domain URL lacks one, so the two format strings below,
            // which start with a path, join onto it correctly.
            if (!clientUrl.trim().endsWith("/")) {
                urlWithEncodedParams.append("/");
            }
            String strMobContentUrl = "%sintegration/yzjShareOpen.do?mb_formId=fa_mobile_inventpage&pkId=%s&device=mob&accountId=%s";
            // The mobile link opens the inventory page for this task and carries the current
            // account id from the request context.
            message.setMobContentUrl(String.format(strMobContentUrl, urlWithEncodedParams.toString(), inventoryTaskPk, RequestContext.get().getAccountId()));
            String strContentUrl = "%sindex.html?formId=fa_inventory_task&pkId=%s";
            message.setContentUrl(String.format(strContentUrl, urlWithEncodedParams.toString(), inventoryTaskPk));
            message.setContent(content);
            message.setPubaccNumber("systempubacc");
            MessageCenterServiceHelper.sendMessage(message);
            // This notice is shown inside the loop, once for each distinct task sent.
            getView().showMessage(ResManager.loadKDString("发送普通给[系统级消息助手]成功", "FaSelectEntrustMobilePlugin_8", "fi-fa-formplugin"));
        }
    }

    /**
     * @Description 打开移动端盘点记录详情
     */
    private void showBillDetailForm(String formId, Object recordId) {
        // Opens the detail form for a waiting record, passing on the scheme id and name held in
        // this page's cache.
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", getPageCache().get("schemename"));
        // Registers the close callback under the key "showformdetail".
        showParameter.setCloseCallBack(new CloseCallBack(this, "showformdetail"));
        getView().showForm(showParameter);
    }

    /**
     * @Description 打开移动端盘亏表单，并带出盘亏原因
     */
    private void showLossBillForm(String formId, String recordId) {
        QFilter qrecord = new QFilter("id", "=", recordId);
        // Loads only the reason field of the record, which is handed to the loss form as
        // detailreason.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("fa_inventory_record", "reason", new QFilter[]{qrecord});
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setCustomParam("recordid", recordId);
        showParameter.setCustomParam("schemeid", getPageCache().get("schemeid"));
        showParameter.setCustomParam("schemename", getPageCache().get("schemename"));
        showParameter.setCustomParam("detailreason", record.getString("reason"));
        getView().showForm(showParameter);
    }

    /**
     * 选择受托人 F7事件，排除当前用户
     */
    public static void beforeSelectManSelect(BeforeF7SelectEvent evt, Long userId) {
        // Adds a filter to the F7 list so that the current user never appears as a possible
        // consignee. The cast assumes the F7 is shown as a list.
        QFilter qFilter = new QFilter("id", "!=", userId);
        List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        filters.add(qFilter);
    }
}
