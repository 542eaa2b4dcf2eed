/*
 * Filters the mobile asset list down to the current user's assets and lets them be searched by
 * name. Each bill opened from the list gets a close callback. When a closed bill returns a
 * ReturnDataBean with the Update action code, the "my asset" template list form opens again in a
 * floating window.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.common.util.ContextUtil;

public class MyAssetListFormPlugin extends AbstractMobListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Only assets whose head user is the logged-in user are listed.
        qFilters.add(new QFilter("headuseperson", "=", ContextUtil.getUserId()));

        MobileSearch mobileSearch = this.getView().getControl("mobilesearchap");
        String assetName = mobileSearch.getText();
        // A blank search text adds no name filter; other text is matched anywhere in assetname
        // through the wildcards on both sides.
        if (!StringUtils.isBlank(assetName)) {
            qFilters.add(new QFilter("assetname", "like", "%" + assetName + "%"));
        }

        // Rows flagged isbak or isstoraged, rows whose bizstatus is DELETE, and bills whose status
        // is not BillStatus.C are all left out.
        qFilters.add(new QFilter("isbak", "=", false));
        qFilters.add(new QFilter("isstoraged", "=", false));
        qFilters.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.toString()));
        qFilters.add(new QFilter("billstatus", "=", BillStatus.C.toString()));
        e.setQFilters(qFilters);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The closed callback below never checks this action id; it reacts to the type of the
        // returned data alone.
        e.getParameter().setCloseCallBack(new CloseCallBack(this, "showBill"));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // Any other return data, including null, is ignored.
        if (returnData instanceof ReturnDataBean) {
            ReturnDataBean returnDataBean = (ReturnDataBean) returnData;
            if (returnDataBean.getActionCode() == ReturnDataBean.ActionCode.Update) {
                MobileListShowParameter showParameter = new MobileListShowParameter();
                showParameter.setBillFormId("fa_mobile");
                showParameter.setFormId("fa_my_asset_template");
                showParameter.getOpenStyle().setShowType(ShowType.Floating);
                showParameter.setAppId("fa");
                this.getView().showForm(showParameter);
            }
        }
    }
}
