/*
 * Drives the inventory-difference bill form. It narrows the scheme, change mode, department and
 * org lookups, opens a modal to choose scheme tasks, and turns the matching inventory records with
 * a nonzero quantity gap into entry rows. It then totals the loss into the header. The header org
 * and currency are the shared state: setCurrency fills currency from the org's book,
 * fillInvdiffererentry needs that currency's amtprecision, and calInventoryamount runs after the
 * rows exist. Changing org or scheme clears the entry, and bill status decides which buttons show
 * and which fields are locked.
 */
package kd.fi.fa.inventory.invdiffer;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.TypeConverUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

public class FaInventoryDifferEditPlugin extends AbstractBillPlugIn {

    /**
     * 盘点差异工具
     */
    private static final String INVENTORYDIFFERTOOL = "inventorydiffertool";
    /**
     * 增加盘点差异信息
     */
    private static final String INVENTORYDIFFERADD = "inventorydifferadd";
    /**
     * 盘点差异设置表单
     */
    private static final String FA_INVDIFFER_SCHEME_TASK = "fa_invdiffer_scheme_task";
    /**
     * 盘点差异设置表单回调事件 key
     */
    private static final String CALL_BACK_KEY_INVDIFFER_INFO = "call_back_key_invdiffer_info";
    /**
     * 确认按钮
     */
    private static final String BTN_CONFIRM = "btn_confirm";

    /**
     * 删除
     */
    private static final String BAR_DEL = "bar_del";

    //盘点记录需要使用的属性
    private static final String INVENTORY_RECORDS = "number,barcode,name,model,bookquantity,inventoryquantity,difference,inventoryuser,"
            + "inventorystate,inventoryway,billstate,inventorytime,reason,inventschemeentry,inventorytask,billstatus,realCard";
    //财务卡需要使用的属性
    private static final String FIN_CARD_PROPERTIES = "originalval,currency";

    /**
     * Header fields that are disabled when the bill is in status D or E, and right after a
     * successful audit; status A re-enables only inventscheme and billno from this list.
     */
    String[] lockFields = new String[] {"inventscheme", "billno", "inventorylossamount", "org", "billstatus"};

    /**
     * Binds the toolbar and confirm-button listeners and installs four before-lookup filters. The
     * org value and the org set derived from it are read once here, so the scheme and department
     * filters keep using the org that was present when the listeners were registered.
     */
    @Override
    public void registerListener(final EventObject e){
        super.registerListener(e);
        this.addItemClickListeners(new String[]{INVENTORYDIFFERTOOL});
        this.addClickListeners(new String[]{BTN_CONFIRM});

        //查询核算组织下的资产核算组织
        final Long orgId = ((DynamicObject) this.getModel().getValue("org")).getLong("id");
        // Expands the accounting org into related orgs through the org service; scheme lookups are
        // then matched against this set through entryentity.assetunit.
        final List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "09", orgId, Boolean.TRUE);
        final Set<Long> orgSet = new HashSet<>();
        orgSet.addAll(allToOrg);

        //盘点方案按照核算组织过滤
        final BasedataEdit inventschemeF7 = this.getControl("inventscheme");
        inventschemeF7.addBeforeF7SelectListener(evt -> {
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Only schemes with billstate A that have an entry naming one of the derived asset
            // orgs are offered.
            filters.add(new QFilter("billstate", "=", "A"));
            filters.add(new QFilter("entryentity.assetunit", "in", orgSet));
        });

        //变更方式按照盘点差异(盘盈A)(盘亏B)过滤
        BasedataEdit changemode = this.getView().getControl("changemode");
        changemode.addBeforeF7SelectListener(evt -> {
            final IDataModel model = this.getModel();
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // The filter follows the row's difference type: A rows see only ADD modes, B rows see
            // only REDUCE modes, and any other value gets no type filter.
            if ("A".equals(model.getValue("inventorydiffer", evt.getRow()))) {
                filters.add(new QFilter("type", "=", "ADD"));
            } else if ("B".equals(model.getValue("inventorydiffer", evt.getRow()))) {
                filters.add(new QFilter("type", "=", "REDUCE"));
            }
        });

        //根据资产核算组织过滤使用部门
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        final BasedataEdit deptF7 = this.getControl("headusedept");
        deptF7.addBeforeF7SelectListener(evt -> {
            // The department choice depends on the asset org of the row being edited, so that row
            // is fetched by the event's row index before FaF7DeptUtils narrows the list.
            final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fa_invdiffererentry");
            final DynamicObject selectRow = entryEntity.get(evt.getRow());
            final DynamicObject assetUnit = selectRow.getDynamicObject("assetunit");
            FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
            final ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(Boolean.FALSE);//设置为不允许多选
        });

        //过滤有权限的核算组织
        final BasedataEdit orgF7 = this.getControl("org");
        orgF7.addBeforeF7SelectListener(evt -> {
            // Permitted orgs are recomputed each time the lookup opens, from the page id and the
            // bill type's permission item.
            final List<Long> orgs =
                FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(this.getView().getPageId(), "fa_invdiffer",
                    "47156aff000000ac");
            final QFilter qFilter = new QFilter("id", "in", orgs);
            final ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            final List<QFilter> filters = param.getListFilterParameter().getQFilters();
            filters.add(qFilter);

        });

    }

    /**
     * Only the add item opens the scheme-task dialog; other toolbar items get just the base
     * handling.
     */
    @Override
    public void itemClick(final ItemClickEvent evt){
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        if(INVENTORYDIFFERADD.equals(itemKey)){
            this.showInventoryDifferInfoForm();
        }
    }

    /**
     * A new bill takes its currency from the org's main book right away, so a later fill finds
     * amtprecision ready.
     */
    @Override
    public void afterCreateNewData(final EventObject e){
        this.setCurrency();
    }

    /**
     * Visibility is set from billstatus before data binds. Delete is hidden first and shown only
     * for status A. D and E show handle, cancel and trackdown, hide save and submit, and lock
     * fields. B only hides handle and cancel. A null status leaves just delete hidden.
     */
    @Override
    public void beforeBindData(final EventObject e){
        final Object value = this.getModel().getValue("billstatus");
        //删除按钮隐藏
        this.getView().setVisible(Boolean.FALSE, BAR_DEL);
        if(value != null){
            final String billStatus = String.valueOf(value);
            if("D".equals(billStatus)|| "E".equals(billStatus)){
                this.getView().setVisible(Boolean.TRUE, "inventoryhandle");
                this.getView().setVisible(Boolean.TRUE, "inventorycancle");
                this.getView().setVisible(Boolean.FALSE, "bar_save");
                this.getView().setVisible(Boolean.FALSE, "bar_submit");
                this.getView().setVisible(Boolean.TRUE, "trackdown");
                this.getView().setEnable(Boolean.FALSE, lockFields);
                this.getView().setEnable(Boolean.FALSE, INVENTORYDIFFERADD, "batchfillentry");
            }else{
                this.getView().setVisible(Boolean.FALSE, "trackdown");
            }
            if("A".equals(billStatus)){
                this.getView().setVisible(Boolean.FALSE, "inventoryhandle");
                this.getView().setVisible(Boolean.FALSE, "inventorycancle");
                this.getView().setVisible(Boolean.TRUE, BAR_DEL);
                this.getView().setVisible(Boolean.TRUE, "bar_save");
                this.getView().setVisible(Boolean.TRUE, "bar_submit");
                this.getView().setEnable(Boolean.TRUE, "inventscheme","billno", INVENTORYDIFFERADD, "batchfillentry");
            }
            if("B".equals(billStatus)){
                this.getView().setVisible(Boolean.FALSE, "inventoryhandle");
                this.getView().setVisible(Boolean.FALSE, "inventorycancle");
            }
        }
    }

    /**
     * Acts only on successful operations. After audit, the handle and cancel buttons appear and
     * the header fields lock without a reload; unaudit and deletetarget refresh the whole view
     * instead.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs){
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        final boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (success) {
            if ("audit".equals(operateKey)) {
                // 处理、取消按钮可见
                this.getView().setVisible(Boolean.TRUE, "inventoryhandle");
                this.getView().setVisible(Boolean.TRUE, "inventorycancle");
                this.getView().setEnable(Boolean.FALSE, this.lockFields);
            }
            if ("unaudit".equals(operateKey) || "deletetarget".equals(operateKey)) {
                this.getView().updateView();
            }
        }

    }

    /**
     * 设置币别
     */
    private void setCurrency() {
        // Writes the main book's base currency into the header. A missing org and a lookup that
        // yields 0 end in the same error notification, and currency keeps its old value.
        final DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            final Long currency = this.getMainBookCurrencyByOrgId((Long) org.getPkValue());
            // 0 is the value getMainBookCurrencyByOrgId returns when the org has no book.
            if (currency == 0L) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。",
                            "FaInventoryDifferEditPlugin_0", "fi-fa-formplugin", new Object[0]));
            } else {
                this.getModel().setValue("currency", currency);
            }
        } else {
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。",
                        "FaInventoryDifferEditPlugin_0", "fi-fa-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the base currency id of the org's book from FaBizUtils, or 0 when no book is found.
     */
    private Long getMainBookCurrencyByOrgId(final long orgId) {
        final DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(orgId, "basecurrency");
        if (mainBook == null) {
            return 0L;
        }
        return mainBook.getLong("basecurrency");
    }

    /**
     * 盘点方案设置窗口
     */
    private void showInventoryDifferInfoForm() {
        // The modal opens only after both org and scheme are chosen; if either is missing, a tip
        // is shown and nothing opens.
        final FormShowParameter param = new FormShowParameter();
        param.setFormId(FA_INVDIFFER_SCHEME_TASK);
        param.getOpenStyle().setShowType(ShowType.Modal);

        final Object org = this.getModel().getDataEntity().get("org.id");
        if (org == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择“核算组织”。",
                    "FaInventoryDifferEditPlugin_1", "fi-fa-formplugin", new Object[0]));
            return;
        }
        final Long orgId = TypeConverUtil.ObjToLong(org);
        final Object inventscheme = this.getModel().getDataEntity().get("inventscheme.id");
        if (inventscheme == null) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择“盘点方案”。",
                    "FaInventoryDifferEditPlugin_2", "fi-fa-formplugin", new Object[0]));
            return;
        }
        final Long inventschemeId = TypeConverUtil.ObjToLong(inventscheme);
        // Org, scheme and the task ids already present in the entry go to the dialog as one JSON
        // custom parameter.
        final Map rsMap = new HashMap();
        rsMap.put("inventscheme", inventschemeId);
        rsMap.put("org", orgId);
        final DynamicObjectCollection differerentryDyns =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("fa_invdiffererentry");
        // Rows without a task add nothing to the set.
        final Set taskIds = new HashSet();
        for (final DynamicObject dynamicObject : differerentryDyns) {
            if (dynamicObject.getDynamicObject("inventorytask") != null) {
                taskIds.add(dynamicObject.getDynamicObject("inventorytask").getPkValue());
            }
        }
        rsMap.put("inventorytask", taskIds);
        param.setCustomParam("jsonstringschemetaskform", SerializationUtils.toJsonString(rsMap));

        // This key routes the dialog's return data through closedCallBack to setInvdiffererentry.
        param.setCloseCallBack(new CloseCallBack(this, CALL_BACK_KEY_INVDIFFER_INFO));

        this.getView().showForm(param);

    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt){
        super.closedCallBack(evt);
        final String key = evt.getActionId();
        //盘点差异设置窗口回调
        if(CALL_BACK_KEY_INVDIFFER_INFO.equals(key)){
            this.setInvdiffererentry(evt);
        }
    }

    /**
     * 得到盘点差异录入窗口选中的数据
     *
     * @param evt
     */
    private void setInvdiffererentry(final ClosedCallBackEvent evt) {
        // Return data is a list of maps, each carrying inventscheme, inventorytask and assetunit;
        // a null return changes nothing.
        final List<Map<String, Object>> returnDatas = (List<Map<String, Object>>) evt.getReturnData();
        if (returnDatas == null) {
            return;
        }
        final List<Map<String, Object>> allTasks = new ArrayList<>();
        for (final Map<String, Object> data : returnDatas) {
            final List<QFilter> qFilters = new ArrayList<>();
            // Runs one query per returned map, for records with billstate C, inventorystate not C,
            // and that map's scheme entry and task.
            qFilters.add(new QFilter("billstate", "=", "C"));
            qFilters.add(new QFilter("inventorystate", "!=", "C"));
            qFilters.add(new QFilter("inventschemeentry", "=", data.get("inventscheme")));
            qFilters.add(new QFilter("inventorytask", "=", data.get("inventorytask")));

            final DynamicObject[] inventoryTasks = BusinessDataServiceHelper.load("fa_inventory_record",
                INVENTORY_RECORDS, qFilters.toArray(new QFilter[0]));
            Arrays.stream(inventoryTasks).forEach(r -> {
                // Each record is paired with the asset org from its own map, in the dyn/assetunit
                // shape that fillInvdiffererentry reads.
                final Map<String, Object> rsMap = new HashMap(16);
                rsMap.put("dyn",r);
                rsMap.put("assetunit",data.get("assetunit"));
                allTasks.add(rsMap);
            });

        }
        this.fillInvdiffererentry(allTasks);

    }

    /**
     * Replaces the whole entry, not appends to it. Needs currency set, because its amtprecision
     * scales every quantity and amount; without one setCurrency tries again and shows its error.
     */
    public void fillInvdiffererentry(final List<Map<String,Object>> allTasks){
        if (this.getModel().getValue("currency") == null) {
            this.setCurrency();
            if (this.getModel().getValue("currency") == null) {
                return;
            }
        }
        final int amtPrecision = ((DynamicObject)this.getModel().getValue("currency")).getInt("amtprecision");
        // Existing rows are deleted first, so setter index i is also the entry row index that
        // setEnable uses below.
        this.getModel().deleteEntryData("fa_invdiffererentry");
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the batch insert; the empty-result exit and the normal
        // exit both call endInit.
        model.beginInit();
        final TableValueSetter setter = new TableValueSetter(new String[0]);


        //删除差异为0的数据
        Iterator<Map<String,Object>> iteratorTask = allTasks.iterator();
        // Removes records whose unscaled gap is exactly zero from the caller's own list. compareTo
        // ignores scale, so book 5 against counted 5.000 is removed.
        while (iteratorTask.hasNext()){
            Map<String,Object> next = iteratorTask.next();
            DynamicObject dyn = (DynamicObject) next.get("dyn");
            final BigDecimal bookquantity = dyn.getBigDecimal("bookquantity");
            final BigDecimal inventoryquantity = dyn.getBigDecimal("inventoryquantity");
            final BigDecimal differquantity = inventoryquantity.subtract(bookquantity);
            final int differ = differquantity.compareTo(BigDecimal.ZERO);
            if(differ == 0){
                iteratorTask.remove();
            }
        }

        for (int i = 0; i < allTasks.size(); i++) {
            //点击确定后 盘点差异明细会增加
            setter.set("assetunit", allTasks.get(i).get("assetunit"), i);//资产核算组织
            final DynamicObject dyn = (DynamicObject) allTasks.get(i).get("dyn");
            setter.set("number", dyn.get("number"), i); //资产编码
            setter.set("barcode", dyn.get("barcode"), i); //资产条码
            setter.set("name", dyn.get("name"), i);//资产名称

            setter.set("bookquantity", dyn.get("bookquantity"), i);//账面数量
            setter.set("inventoryquantity", dyn.get("inventoryquantity"), i);//盘点数量
            final BigDecimal bookquantity = dyn.getBigDecimal("bookquantity");
            final BigDecimal inventoryquantity = dyn.getBigDecimal("inventoryquantity");
            // The gap is rounded to the currency's amount precision. With precision 2, book 5 and
            // counted 3 give -2.00. A gap of 0.001 passes the zero filter above but rounds to 0.00
            // here, so that row becomes type C.
            final BigDecimal differquantity = inventoryquantity.subtract(bookquantity).setScale(amtPrecision, RoundingMode.HALF_UP);
            setter.set("differquantity", differquantity, i);//差异数量 = 实际数量 - 账面数量

            setter.set("inventorytime", dyn.get("inventorytime"), i); //盘点时间
            setter.set("inventoryway", dyn.get("inventoryway"), i);//盘点方式

            // 根据差异数量设置盘点差异类型
            final int differ = differquantity.compareTo(BigDecimal.ZERO);
            // BigDecimal.compareTo yields -1, 0 or 1, so the later checks against -1 and 1 match
            // the B and A branches here.
            if (differ > 0) {// 盘盈
                setter.set("inventorydiffer", "A", i);
            } else if (differ < 0) {// 盘亏
                setter.set("inventorydiffer", "B", i);
            } else {// 差异为0
                setter.set("inventorydiffer", "C", i);
            }
            // 复制带出资产信息
            final DynamicObject realCardDyn = dyn.getDynamicObject("realCard");//真实卡片
            // Unit, storage place, using department and card are copied only when the record links
            // a real card.
            if (realCardDyn != null) {
                setter.set("unit", realCardDyn.getDynamicObject("unit").getPkValue(), i);  //资产单位
                setter.set("storeplace", realCardDyn.getDynamicObject("storeplace").getPkValue(), i);  //存放地点
                setter.set("headusedept", realCardDyn.getDynamicObject("headusedept").getPkValue(), i); //使用部门
                setter.set("realcard", realCardDyn.getPkValue(), i);//真实卡片
            }
            // 非盘盈时，资产单位、存放地点、使用部门不可编辑
            if (differ <= 0) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"unit", "storeplace", "headusedept"});
            }

            setter.set("inventoryrecord", dyn.getPkValue(), i);//资产盘点记录

            //盘亏时按财务卡片原值计算差异金额
            if(differ == -1 && realCardDyn != null) {
                //根据真实卡片ID和默认折旧用途查询财务卡片
                List<QFilter> qFilters = new ArrayList<>();
                // The loss amount uses the financial card of the real card under the default
                // depreciation use; without such a card, differamount stays unset.
                qFilters.add(new QFilter("realcardmasterid","=",realCardDyn.getPkValue()));
                qFilters.add(new QFilter("depreuse.default","=","1"));

                final DynamicObject finCard = BusinessDataServiceHelper.loadSingle("fa_card_fin", FIN_CARD_PROPERTIES, qFilters.toArray(new QFilter[0]));
                if(finCard != null){
                    final BigDecimal originalval = finCard.getBigDecimal("originalval");
                    // The per-unit value is rounded before it is multiplied. With precision 2,
                    // original value 1000, book 5 and gap -2.00 give 200.00 × -2.00 = -400.00.
                    final BigDecimal differAmount = originalval.divide(bookquantity, amtPrecision, RoundingMode.HALF_UP)
                            .multiply(differquantity).setScale(amtPrecision, RoundingMode.HALF_UP);
                    setter.set("differamount", differAmount, i);
                }
            }
            //盘点差异状态
            int status = 0;
            // Status is 3 for a shortage, 2 for a surplus against a positive book quantity, 1 for
            // a surplus with a book quantity of zero or less, and 0 when the rounded gap is zero.
            // For example, book 0 and counted 1 give status 1.
            if(differ == -1){
                status = 3;
            }else if(differ == 1 && bookquantity.compareTo(BigDecimal.ZERO) > 0){
                status = 2;
            }else if(differ == 1 && bookquantity.compareTo(BigDecimal.ZERO) <= 0){
                status = 1;
            }
            setter.set("inventorydifferstatus",status,i);
            setter.set("assetqtyleft", 1, i);//数量默认为1
            setter.set("inventorytask",dyn.getDynamicObject("inventorytask").getPkValue(),i);
        }
        // With no rows left, the entry is already empty; the message is shown and the loss total
        // is not recalculated.
        if(setter.getCount() == 0){
            model.endInit();
            this.getView().showMessage(ResManager.loadKDString("盘点差异生成失败，请检查是否有未审核的盘点记录或盘点记录中无盘点差异。",
                "FaInventoryDifferEditPlugin_3", "fi-fa-formplugin", new Object[0]));
            return;
        }
        model.batchCreateNewEntryRow("fa_invdiffererentry", setter);
        model.endInit();
        this.getView().updateView("fa_invdiffererentry");

        // Runs after the rows are committed, because it reads them back from the data entity.
        this.calInventoryamount();
    }


    /**
     * Org or scheme changes clear the entry, since its rows came from that org's scheme tasks; an
     * org change also reloads currency. A change mode whose type does not fit the row's difference
     * type (ADD for A, REDUCE for B) is set back to that row's previous value.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {

        final String propName = e.getProperty().getName();
        if (propName.equals("org") || propName.equals("inventscheme")) {
            this.getModel().deleteEntryData("fa_invdiffererentry");
        }
        if("org".equals(propName)){
            this.setCurrency();
        } else if ("changemode".equals(propName)){
            // Only the first changed row is examined, and its old value is what the mismatch
            // branches restore.
            final int rowIndex = e.getChangeSet()[0].getRowIndex();
            final String inventoryDiffer = (String) this.getModel().getValue("inventorydiffer",rowIndex);
            final DynamicObject changemodeDyn = (DynamicObject) this.getModel().getValue("changemode",rowIndex);
            //盘盈存增 盘亏存减
            if(changemodeDyn != null && ("A".equals(inventoryDiffer) && !"ADD".equals(changemodeDyn.getString("type")))){
                this.getModel().setValue("changemode", e.getChangeSet()[0].getOldValue(),rowIndex);
            }else if(changemodeDyn != null && ("B".equals(inventoryDiffer) && !"REDUCE".equals(changemodeDyn.getString("type")))){
                this.getModel().setValue("changemode", e.getChangeSet()[0].getOldValue(),rowIndex);
            }
        } else if ("billstatus".equals(propName)) {
            // Status D shows handle and cancel at once; other statuses leave those buttons
            // unchanged.
            final Object value = this.getModel().getValue("billstatus");
            final String billStatus = String.valueOf(value);
            //单据状态为D时，处理和取消按钮可见
            if("D".equals(billStatus)){
                this.getView().setVisible(Boolean.TRUE, "inventoryhandle");
                this.getView().setVisible(Boolean.TRUE, "inventorycancle");
            }
        }

    }

    /**
     * Sums differamount over type B rows and stores the absolute value, scaled to the currency's
     * amount precision, as the header loss. For example, rows of -400.00 and -150.00 give 550.00.
     */
    private void calInventoryamount() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        final int amtPrecision = dataEntity.getDynamicObject("currency").getInt("amtprecision");
        final DynamicObjectCollection invdiffers = dataEntity.getDynamicObjectCollection("fa_invdiffererentry");
        BigDecimal differAmount = new BigDecimal(0);
        for (final DynamicObject invdifferDyn : invdiffers) {
            if ("B".equals(invdifferDyn.getString("inventorydiffer"))) {
                differAmount = differAmount.add(invdifferDyn.getBigDecimal("differamount"));
            }
        }
        this.getModel().setValue("inventorylossamount", differAmount.setScale(amtPrecision).abs());
    }
}
