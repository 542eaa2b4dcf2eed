/*
 * Drives the mobile "my asset" home list and the buttons that lead from it to other mobile pages.
 * Button clicks toggle the search panel or open the asset schedule, inventory page or asset apply
 * forms as floating windows. Before a click, b_batch reveals a hidden control on every card in the
 * bill list. When new data is created, the form shows or hides the inventory scheme panel and
 * writes the count of the user's in-progress bills. A returned ReturnDataBean with the Update
 * action code reopens this template list.
 */
package kd.fi.fa.formplugin.myasset.mobile;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListCardView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMUtil;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.business.utils.FaMyAssetUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.inventory.mobile.FaInventMobUtil;

public class MyAssetTemplateFormPlugin extends AbstractMobListPlugin implements IBillPlugin {
    private static final Log log = LogFactory.getLog(MyAssetTemplateFormPlugin.class);

    public void registerListener(EventObject e) {
        // Each key listed here reaches click below; a key without a matching case falls through to
        // default and does nothing.
        this.addClickListeners(new String[]{"b_search", "btnexit", "l_apply_asset", "b_batch", "b_transfer", "toinventory", "b_applyasset"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        if (evt.getSource() instanceof Button) {
            final String key = ((Button) evt.getSource()).getKey();
            // For each card in billlistap, the first child of the card's first container is made
            // visible. This assumes every item is a ListCardView whose first item is a Container
            // with at least one child; otherwise the cast or get(0) throws.
            if ("b_batch".equals(key)) {
                BillList billList = this.getView().getControl("billlistap");
                List<Control> controls = billList.getItems();
                controls.stream().forEach(new Consumer<Control>() {
                    @Override
                    public void accept(Control t) {
                        Container container = (Container) ((ListCardView) t).getItems().get(0);
                        billList.getView().setVisible(true, new String[]{container.getItems().get(0).getKey()});
                    }
                });
            }
        }
    }

    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control control = (Control) source;
            switch (control.getKey()) {
                case "btnexit":
                    // Exit hides the search panel and refreshes the view; b_search below only
                    // shows it again.
                    this.getView().setVisible(false, new String[]{"f_search"});
                    this.getView().updateView();
                    break;
                case "b_search":
                    this.getView().setVisible(true, new String[]{"f_search"});
                    break;
                case "b_transfer":
                    this.showFaMyAssetBillMobForm();
                    break;
                case "toinventory":
                    // The scheme id and name are taken from the page cache and passed on unchanged
                    // as custom params to the inventory page.
                    String schemeId = this.getPageCache().get("schemeid");
                    String schemeName = this.getPageCache().get("schemename");
                    this.showFaInventoryBillMobForm(schemeId, schemeName);
                    break;
                case "b_applyasset":
                    // The asset apply form gets no close callback, so its return is never handled
                    // here.
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId("fa_assetapply_mob");
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    this.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 调出我的资产单据
     */
    private void showFaMyAssetBillMobForm() {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mob_assetschedule");
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // Closed callback actions are b_transfer here and toinventory for the inventory page;
        // closedCallBack ignores both ids.
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "b_transfer"));
        this.getView().showForm(mobileFormShowParameter);
    }

    /**
     * 调出盘点页面
     */
    private void showFaInventoryBillMobForm(String schemeId, String schemeName) {
        MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
        mobileFormShowParameter.setFormId("fa_mobile_inventpage");
        mobileFormShowParameter.setCustomParam("schemeid", schemeId);
        mobileFormShowParameter.setCustomParam("schemename", schemeName);
        mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, "toinventory"));
        this.getView().showForm(mobileFormShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof ReturnDataBean) {
            ReturnDataBean returnDataBean = (ReturnDataBean) returnData;
            // Only an Update action reopens the list; any other code, and non-bean return data,
            // leave the view as it is.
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

    @Override
    public void afterCreateNewData(EventObject e) {
        // The scheme panel is set up before the in-progress count label is updated.
        this.initScheme();
        this.updateInDoingBillCount();
    }

    private void initScheme() {
        // Inventory records for the current user are queried with both flags TRUE and turned into
        // fa_inventory_record objects so they can be counted.
        DataSet inventoryRecords = FaInventMobUtil.queryMobileInventAll(ContextUtil.getUserId(), Boolean.TRUE, Boolean.TRUE);
        DynamicObjectCollection records = ORMUtil.toDynamicObjectCollection(inventoryRecords, "fa_inventory_record");
        // With at least one record the scheme label gets its localized text; with none the whole
        // schemepanel is hidden.
        if (records.size() > 0) {
            Label labSchemeName = this.getView().getControl("schemename");
            String schemeName = ResManager.loadKDString("待盘资产清单", "MyAssetTemplateFormPlugin_0", "fi-fa-formplugin", new Object[0]);
            labSchemeName.setText(schemeName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"schemepanel"});
        }
    }

    private void updateInDoingBillCount() {
        Label countLab = this.getControl("lab_indoingbills");
        // The in-progress bill count for the current user is written into the label by
        // FaFormUtils.
        int count = FaMyAssetUtils.findInDoingMyAssetBillsCountByUserId(ContextUtil.getUserId());
        FaFormUtils.updateCountLable(countLab, count);
    }
}
