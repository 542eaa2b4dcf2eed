/*
 * Maintains one storekeeper record per asset organization, with the "dimension" combo picking
 * which base-data fields of the storekeeper entry are shown. The org picker hides organizations
 * that already have an enabled record. A new record whose org already has one asks the user to
 * open the existing record instead. beforeBindData fills the combo with the entry's base-data
 * fields and hides them all. afterBindData and propertyChanged then show the chosen fields. The
 * dimension value is held as comma-separated field keys with a leading and trailing comma, such as
 * ",a,b,".
 */
package kd.fi.fa.formplugin.myasset.storekeeper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.utils.FaRealCardFieldUtil;

/**
 * @description 资产库管员
 */
public class FaStoreKeeperPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entry whose base-data fields become the selectable dimensions and are shown or hidden by
     * them.
     */
    private final static String ENTRY = "storekeeperentry";

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        // Adds an "id not in" filter built from the orgs of every enabled storekeeper record, so
        // an org with a record cannot be picked again.
        org.addBeforeF7SelectListener(evt -> {
            //判断查询的值是否重复
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            QFilter qenable = new QFilter("enable", "=", "1");
            //当前所有库管员
            DynamicObject[] assetOrgs = BusinessDataServiceHelper.load("fa_storekeeper", "org,enable", new QFilter[]{qenable});
            LinkedList<Object> qList = new LinkedList<>();
            for (DynamicObject assetOrg : assetOrgs) {
                qList.add(assetOrg.getDynamicObject("org").getPkValue());
            }
            QFilter qAssetOrg = new QFilter("id", "not in", qList);
            // The exclusion is ANDed onto the first existing list filter in place, so the list
            // must already carry at least one filter.
            filters.get(0).and(qAssetOrg);
        });
        BasedataEdit dimstorekeeper = this.getControl("dimstorekeeper");
        dimstorekeeper.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // Single selection keeps dimstorekeeper holding one value, as the dimension field needs.
        if ("dimstorekeeper".equals(propertyName)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //设置多选为false.配置维度字段不能多选
            listShowParameter.setMultiSelect(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // With no org preset the lookup searches org id 0.
        Long orgValue = 0L;
        if (getModel().getValue("org") != null) {
            orgValue = ((DynamicObject) getModel().getValue("org")).getLong("id");
        }
        QFilter qFilter = new QFilter("org", "=", orgValue);
        qFilter.and("enable", "=", "1");
        DynamicObject existKeeper = QueryServiceHelper.queryOne("fa_storekeeper", "id", qFilter.toArray());
        if (existKeeper != null) {
            String msg = ResManager.loadKDString("当前资产组织已有库管员设置，是否直接修改？", "FaStoreKeeperPlugin_0", "fi-fa-formplugin", new Object[0]);
            // confirmCallBack does not check the "isEdit" id, so it handles every confirm this
            // form shows.
            ConfirmCallBackListener listener = new ConfirmCallBackListener("isEdit", this);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 如果有库管员，是否直接弹出
     * 弹出库管员就是已存在的库管员界面
     * 不弹出，当前界面值情况
     *
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        MessageBoxResult result = e.getResult();
        if (result.getValue() == MessageBoxResult.Yes.getValue()) {
            // The record is looked up again because the callback arrives separately from
            // afterCreateNewData; the org must still be set here.
            Long orgValue = ((DynamicObject) getModel().getValue("org")).getLong("id");
            QFilter qFilter = new QFilter("org", "=", orgValue);
            qFilter.and("enable", "=", "1");
            DynamicObject existKeeper = QueryServiceHelper.queryOne("fa_storekeeper", "id", qFilter.toArray());
            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(existKeeper.getLong("id"));
            parameter.setFormId("fa_storekeeper");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
            // The new-record page closes once the existing record has opened in edit mode in a new
            // main tab.
            getView().close();
        } else {
            //把之前的组织清空
            getModel().setValue("org", null);
        }
    }

    /**
     * 根据维度字段，展示
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (getModel().getValue("dimension") == null) {
            return;
        }
        // A stored value like ",loc,dept," splits to ["", "loc", "dept"] because Java drops
        // trailing empty pieces, so the loop starts at 1 to skip the leading empty piece.
        String dimensionValue = getModel().getValue("dimension").toString();
        String[] dimensions = dimensionValue.split(",");
        for (int i = 1; i < dimensions.length; i++) {
            getView().setVisible(true, dimensions[i]);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // This runs before afterBindData: fields are hidden here and the selected ones are shown
        // again there.
        DynamicObjectType entryType = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY).getDynamicObjectType();
        FaRealCardFieldUtil util = new FaRealCardFieldUtil();
        //获取所有的字段信息
        DataEntityPropertyCollection properties = entryType.getProperties();
        //加载到combo中
        ComboEdit comboEdit = this.getView().getControl("dimension");
        List<ComboItem> comboItems = new ArrayList<>(properties.size());
        //不包含的字段
        List<String> excludeList = getExcludeList();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (excludeList.contains(name)) {
                continue;
            }
            // Only single and multi base-data fields can be dimensions.
            boolean isBaseField = (property instanceof MulBasedataProp) || (property instanceof BasedataProp);
            LocaleString displayName = property.getDisplayName();
            String type = property.getClass().toString();
            if (!isBaseField) {
                continue;
            }
            // A field that fails the check is reported and skipped, and it stays visible because
            // it is never hidden.
            if (!util.check(name, type)) {
                //校验不通过时提示修改字段标识
                String errMsg = String.format(ResManager.loadKDString("%s字段的标识和类型与实物卡片完全一致，请修改标识。", "FaStoreKeeperPlugin_1", "fi-fa-formplugin", new Object[0]), displayName);
                getView().showErrorNotification(errMsg);
                continue;
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            comboItem.setValue(name);
            comboItems.add(comboItem);
            //设置这些字段不可见
            getView().setVisible(false, name);
        }
        comboEdit.setComboItems(comboItems);
        //查询下之前配置的维度，过滤掉不存在的字段
        Object selected = this.getModel().getValue("dimension");
        StringBuilder sb = new StringBuilder();
        // A blank or single-space value counts as no selection and is left untouched.
        if (selected == null || selected.equals(" ") || selected.equals("")) {
            //没有选择的时候 保持原样
        } else {
            //拆分维度字段
            String[] selectedArr = selected.toString().split(",");
            //如果配置的字段，还存在，则拼接好
            for (String item : selectedArr) {
                // Keys no longer in the entry are dropped, so ",a,gone,b," becomes ",a,b," once
                // "gone" is removed from the entry.
                if (entryType.getProperties().containsKey(item)) {
                    sb.append(',').append(item);
                }
            }
            sb.append(',');
            // When no key survives, the value becomes ",".
            getModel().setValue("dimension", sb.toString());
            // Clearing the changed flag keeps this cleanup from marking the record as edited.
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Fields of the old value are hidden first, then fields of the new value are shown.
        if (name.equals("dimension") && changeSet.length > 0) {
            //获取原始值 全部设为不可见
            if (changeSet[0].getOldValue() != null) {
                String oldValue = changeSet[0].getOldValue().toString();
                String[] oldFields = oldValue.split(",");
                for (String field : oldFields) {
                    getView().setVisible(false, field);
                }
            }
            //当前值和原始值肯定不一样 ，所以不用判断
            //获取当前值 设置可见
            if (changeSet[0].getNewValue() != null) {
                String newValue = changeSet[0].getNewValue().toString();
                String[] newFields = newValue.split(",");
                // Counting the leading empty piece, five fields (",a,b,c,d,e,") give length 6 and
                // pass, while a sixth gives 7 and is rejected.
                if (newFields.length > 6) {
                    String errMsg = ResManager.loadKDString("一个资产组织最多可选择5个库房管理维度。", "FaStoreKeeperPlugin_2", "fi-fa-formplugin", new Object[0]);
                    // The selection is cleared instead of trimmed, so the user must choose again.
                    getModel().setValue("dimension", "");
                    getView().showErrorNotification(errMsg);
                } else {
                    for (String field : newFields) {
                        getView().setVisible(true, field);
                    }
                }
            }
        }
    }

    /**
     * 不包含的字段
     *
     * @return
     */
    private List<String> getExcludeList() {
        // Only dimstorekeeper is excluded, so it never appears in the dimension combo.
        List<String> excludeList = new ArrayList<>(1);
        excludeList.add("dimstorekeeper");
        return excludeList;
    }

}
