/*
 * Shows the real card linked to a financial card in a set of labels. On new data it reads the
 * realcard from the parent view's data entity, stores its id in this model and fills the labels
 * through the static loadLabelInfo, which writes to whichever view it is given. Clicks on the
 * accessory button or the card number re-query the real card and open either a modal accessory
 * form or a real card tab.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.fi.fa.business.dao.factory.FaInitRealCardDaoFactory;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.ContextUtil;

public class FaFinCardRealMsg extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent view is fetched without plugins by its page id, and its data entity supplies
        // the realcard.
        IFormView parentView = getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        IDataModel parentModel = parentView.getModel();
        DynamicObject dynObj = parentModel.getDataEntity();
        DynamicObject realCurCard = (DynamicObject) dynObj.get("realcard");//实物卡片信息
        // Without a realcard the model and labels are left untouched.
        if (realCurCard != null) {
            this.getModel().setValue("realcard", realCurCard.getLong("id"));
            loadLabelInfo(realCurCard, this.getView());
        }
    }

    public static void loadLabelInfo(DynamicObject realCurCard, IFormView formView) {
        //控件设值
        ((Label) formView.getControl("l_org")).setText(realCurCard.getString("org.name"));//使用组织
        ((Label) formView.getControl("l_assetname")).setText(realCurCard.getString("assetname"));
        ((Label) formView.getControl("l_assetname1")).setText(realCurCard.getString("assetname"));//资产名称part2
        ((Label) formView.getControl("l_model")).setText((String) realCurCard.get("model"));
        ((Label) formView.getControl("l_number")).setText((String) realCurCard.get("number"));//卡片编号
        ((Label) formView.getControl("l_assetcat")).setText(realCurCard.getString("assetcat.name"));//资产类别
        // The record date is formatted with the current user's date format setting.
        String dateFormat = InteServiceHelper.getDateFormat(ContextUtil.getUserId()); // 用户设置的日期格式
        ((Label) formView.getControl("l_realaccountdate")).setText(FaUtils.parseDateByFormatString(realCurCard.getDate("realaccountdate"), dateFormat));//录卡日期,根据用户设置的日期格式进行格式化
        ((Label) formView.getControl("l_originmethod")).setText(realCurCard.getString("originmethod.name"));//卡片来源
        ((Label) formView.getControl("l_storeplace")).setText(realCurCard.getString("storeplace.name"));//存放地点
        ((Label) formView.getControl("l_headusedept")).setText(realCurCard.getString("headusedept.name"));// 主责使用部门
        ((Label) formView.getControl("l_supplier")).setText(realCurCard.getString("supplier.name"));//--供应商
        // The accessory button is enabled only when isfacility is true.
        formView.setEnable(realCurCard.getBoolean("isfacility"), new String[]{"buttonap"});// 是否附属设备  ---附属设备

        //标签数量精度计算
        Long unitID = (Long)realCurCard.get("unit.id");
        // With a unit, the amount is rounded half up to the unit's precision, so 2.345 at
        // precision 2 shows 2.35. Without one, trailing zeros are stripped in plain notation, so
        // 3.000 shows 3 and 100 stays 100.
        if(unitID != null){
            DynamicObject unit = BusinessDataServiceHelper.loadSingleFromCache(unitID, "bd_measureunits", "precision");
            int unitPrecision = unit.getInt("precision");
            ((Label) formView.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").setScale(unitPrecision, BigDecimal.ROUND_HALF_UP).toString());
        }else{
            ((Label) formView.getControl("l_assetamount")).setText(realCurCard.getBigDecimal("assetamount").stripTrailingZeros().toPlainString());//数量
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls route to click, which tells them apart by key.
        this.addClickListeners("buttonap");//附属设备
        this.addClickListeners("l_number");//卡片编号
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        IDataModel dataModel = this.getModel();
        // The real card is re-queried by primary key on every click, and both the dialog and the
        // tab use that result. Without a real card there is nothing to show.
        DynamicObject cardRef = dataModel.getDataEntity().getDynamicObject("realcard");
        if (cardRef == null) {
            return;
        }
        DynamicObject realcard = FaInitRealCardDaoFactory.getInstance().queryOne(cardRef.getPkValue());
        String controlKey = control.getKey();
        if ("buttonap".equals(controlKey)) {
            // The stored facility_entry rows are passed as the "entry" parameter to the modal
            // fa_additiondevice form.
            DynamicObjectCollection advs = realcard.getDynamicObjectCollection("facility_entry");
            FormShowParameter param = new FormShowParameter();//附属设备
            param.setFormId("fa_additiondevice");
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setCustomParam("entry", advs);
            this.getView().showForm(param);
        } else if ("l_number".equals(controlKey)) {
            // The card number opens fa_card_real in a tab for the re-queried card's primary key.
            Object realPk = realcard.getPkValue();
            FaUtils.showTabForm("fa_card_real", ResManager.loadKDString("实物卡片","FaFinCardRealMsg_0","fi-fa-formplugin",new Object[0]), realPk, this.getView());//卡片编号  --弹出实物卡片详情
        }
    }
}
