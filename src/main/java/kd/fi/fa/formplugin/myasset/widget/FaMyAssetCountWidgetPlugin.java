/*
 * Shows how many real asset cards the current user has in use. It loads the cards of
 * "fa_card_real" that match the filters from getQfilters, and sets the label's text to how many
 * were returned.
 */
package kd.fi.fa.formplugin.myasset.widget;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.ContextUtil;

public class FaMyAssetCountWidgetPlugin extends AbstractFormPlugin {
    /** 我的使用中的资产 */
    private static final String LAB_MYASSET_CNT = "lab_myasset_cnt";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.loadAssetData();
    }

    private void loadAssetData() {
        List<QFilter> qFilters = getQfilters();
        // Loads whole objects with eight fields, though only the number of results reaches the
        // label.
        DynamicObject[] loads = BusinessDataServiceHelper.load("fa_card_real",
           "id,assetunit,storeplace,number,assetname,model,picturefield,bizstatus",
           qFilters.toArray(new QFilter[]{}));
        List<Object> realcardIds = new LinkedList<>();
        Stream.of(loads).forEach(load -> realcardIds.add(load.getPkValue()));
        // The label shows the array length; no matching cards gives "0".
        setMyAssetCount(loads.length);
    }

    /**
     * Builds the conditions: the user is the card's user, the card is not a backup and not in
     * storage, its business status is not DELETE, and its bill status is C.
     */
    private List<QFilter> getQfilters() {
        List<QFilter> qFilters = new LinkedList<>();
        qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));
        qFilters.add(new QFilter("isbak", "=", false));
        qFilters.add(new QFilter("isstoraged", "=", false));
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        return qFilters;
    }

    private void setMyAssetCount(int length) {
        Label label = this.getView().getControl(LAB_MYASSET_CNT);
        label.setText(String.valueOf(length));
    }
}
