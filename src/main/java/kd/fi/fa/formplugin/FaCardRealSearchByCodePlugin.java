/*
 * Looks up a real asset card by the code the user types and offers to copy it. itemClick handles
 * the toolbar search: it matches the card's number first, then its barcode. Both queries are
 * limited to asset units the page may access and to rows whose isbak is "0". A hit caches the card
 * id in the page cache, sets the asset unit and swaps the search button for the copy buttons. A
 * copy operation that succeeds then returns that cached id with a copy flag to the parent form and
 * closes this view. When opened with the update-view parameter, the bound data is reset to a fresh
 * scan-sourced card.
 */
package kd.fi.fa.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;

/**
 *  按资产编码/条形码查询实物卡片插件
 */
public class FaCardRealSearchByCodePlugin extends AbstractFormPlugin {
    private static final String COPYCARD = "copyCard";
    private static final String BTNSAVE = "btnsave";
    private static final String BTNCLOSE = "btnclose";
    private static final String BTN_SEARCH = "search";
    private static final String BTN_COPY = "copy";
    private static final String BTN_COPY_AND_BATCH_CREATE = "copyandbatchcreate";
    /**
     * Page-cache key that search writes and afterDoOperation reads, so both must use this same
     * key.
     */
    private static final String REALCARDID = "realcardId";
    private static final String UPDATEVIEW = "updateview";
    private static final String BATCH = "batch";
    private static final String LABELAP = "labelap";
    private static final String LABELAP1 = "labelap1";
    private static final String LABELAP2 = "labelap2";
    private static final String LABELAP3 = "labelap3";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener itemClick would never receive clicks from the toolbar, including
        // the search button.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    public void afterCreateNewData(EventObject e) {
        // The form starts in a search-only state, and the result labels and copy buttons stay
        // hidden until a search finds a card.
        this.getView().setVisible(Boolean.FALSE,new String[]{BTNSAVE, LABELAP, LABELAP1, LABELAP2, LABELAP3, BTN_COPY, BTN_COPY_AND_BATCH_CREATE});
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String updateview = (String)parameter.getCustomParam(UPDATEVIEW);
        // Only the presence of the parameter is checked, so any non-null value triggers the reset.
        if (null != updateview) {
            // Turns the loaded card data into a new draft: identity codes and audit data are
            // cleared, statuses reset, timestamps set to now and the current user set as creator
            // and modifier.
            IDataModel dataModel = this.getView().getModel();
            dataModel.setValue("billno", null);
            dataModel.setValue("number", null);
            dataModel.setValue("barcode", null);

            dataModel.setValue("billstatus","A");
            dataModel.setValue("bizstatus", "ADD");
            Date date = new Date();
            dataModel.setValue("auditdate", null);
            dataModel.setValue("createtime", date);
            dataModel.setValue("modifytime", date);
            dataModel.setValue("auditor", null);
            dataModel.setValue("sourceflag", SourceFlagEnum.SCAN);

            dataModel.setValue("creator", ContextUtil.getUserId());

            dataModel.setValue("modifier", ContextUtil.getUserId());

            // Zero ids and null links detach the copy from the master record and from any source
            // bill entry.
            dataModel.setValue("masterid", 0);
            dataModel.setValue("billhead_lk",null);

            dataModel.setValue("initialcard", false);
            dataModel.setValue("srcbillnumber",null);//来源单号
            dataModel.setValue("picturefield",null);

            dataModel.setValue("sourceentryid", 0);//来源分录id
            dataModel.setValue("sourceentrysplitseq", 0);
            dataModel.setValue("srcbillid", 0);//来源单据id
            dataModel.setValue("srcbillentityname", null);

            dataModel.setValue("mergedcard", false);
            dataModel.setValue("headuseperson",null);
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate, so a source of another type would throw here.
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if (BTNSAVE.equals(key) || BTNCLOSE.equals(key)) {
            // Save and close clear the changed flag so the model is treated as unmodified after
            // these operations.
            this.getModel().setDataChanged(Boolean.FALSE);
        }

    }


    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_SEARCH.equals(key)) {
            Object productCode = this.getModel().getValue("productcode");
            // An empty code stops here with a notice, before any permission lookup or query.
            if(ObjectUtils.isEmpty(productCode)){
                this.getView().showErrorNotification(ResManager.loadKDString("请输入资产编码/条形码。", "FaCardRealSearchByCodePlugin_0", "fi-fa-formplugin", new Object[0]));
                return;
            }
            List<Long> assetUnits = FaPermissionUtils.getAllPermissionAsseUnitsV2(this.getView().getPageId(),"fa_card_real");
            // Hides the not-found labels left by an earlier search before this one runs.
            this.getView().setVisible(Boolean.FALSE, new String[]{LABELAP2, LABELAP3});

            // Number is tried before barcode. For example, input that equals one card's barcode
            // but no card's number makes the first query return null, and the second query finds
            // that card.
            QFilter numberFilter = new QFilter("number", "=", productCode);//先资产编码匹配
            QFilter barcodeFilter = new QFilter("barcode", "=", productCode);
            QFilter isbakFilter = new QFilter("isbak", "=", "0");
            QFilter assetUnitFilter = new QFilter("assetunit", "in", assetUnits);
            DynamicObject realCard = QueryServiceHelper.queryOne("fa_card_real", "id,assetunit", new QFilter[]{numberFilter,assetUnitFilter, isbakFilter});
            if(realCard!=null){
                // The id is cached here because afterDoOperation runs later and needs it for the
                // parent.
                this.getPageCache().put(REALCARDID, realCard.getString("id"));
                setScanCreateParam(realCard);
                this.getView().setVisible(Boolean.TRUE, new String[]{LABELAP, LABELAP1, BTN_COPY, BTN_COPY_AND_BATCH_CREATE});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SEARCH});
            }else {//条形码匹配
                realCard = QueryServiceHelper.queryOne("fa_card_real", "id,assetunit", new QFilter[]{barcodeFilter,assetUnitFilter, isbakFilter});
                if(realCard!=null){
                    this.getPageCache().put(REALCARDID, realCard.getString("id"));
                    setScanCreateParam(realCard);
                    this.getView().setVisible(Boolean.TRUE, new String[]{LABELAP, LABELAP1, BTN_COPY, BTN_COPY_AND_BATCH_CREATE});
                    this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SEARCH});
                }else {
                    // Both queries missed, so the not-found labels are shown and search stays
                    // visible for another try.
                    this.getView().setVisible(Boolean.TRUE, new String[]{LABELAP2, LABELAP3});
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only the two copy operations are handled, and other operation keys pass through
        // untouched.
        if (BTN_COPY.equals(operateKey) || BTN_COPY_AND_BATCH_CREATE.equals(operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Any error or validation info keeps the form open and returns nothing to the parent.
            if (CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                // For example, a successful copy returns {copy=true, realCardId=<cached id>}, and
                // a batch copy sets batchCopy instead.
                Map<String, Object> returnData = new HashMap<>(2);
                if (BTN_COPY.equals(operateKey)) {
                    returnData.put("copy", true);
                }else{
                    returnData.put("batchCopy",true);
                }
                // This relies on an earlier successful search, since the copy buttons only become
                // visible after a hit caches the id.
                returnData.put("realCardId", this.getPageCache().get(REALCARDID));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }

    private void setScanCreateParam(DynamicObject realCard){
        // Only the card's asset unit is carried into the model, as the value of assetunitid.
        this.getModel().setValue("assetunitid", realCard.getLong("assetunit"));

    }

}
