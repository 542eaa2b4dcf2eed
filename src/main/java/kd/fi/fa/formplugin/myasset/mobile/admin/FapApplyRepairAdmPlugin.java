/*
 * Lets an administrator review an asset repair application on mobile, always in edit status. When
 * this form is fa_repairdetail_mobile, it loads the fa_apply_repair bill named by the "id" custom
 * param. It then shows that bill's approval records and copies its header and entry rows into the
 * model. Tapping an entry row opens fa_repair_asset_detail with that row's values. The map that
 * form returns is written back into the current entry row and into eballamount.
 */
package kd.fi.fa.formplugin.myasset.mobile.admin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaFormUtils;
import kd.fi.fa.common.util.Fa;

/**
 * 管理员查看资产报修-》审核
 */
public class FapApplyRepairAdmPlugin extends AbstractMobFormPlugin implements ClickListener, RowClickEventListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setStatus(OperationStatus.EDIT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        if (formId.equals("fa_repairdetail_mobile")) {
            // The id must arrive as a String holding a decimal long; another type fails the cast,
            // and non-numeric text or null makes parseLong throw.
            Long pk = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"));
            FaFormUtils.showApprovalRecordByBillPKId(this.getView(), "approvalrecordap", String.valueOf(pk), false);
            DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(pk, "fa_apply_repair");
            for (DynamicObject obj : data.getDynamicObjectCollection("entryentity")) {
                // One new entry row is created per source row, in source order. Only realcard and
                // repairamount are copied, so the other entry fields keep whatever values the new
                // row starts with.
                int currentRow = getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("realcard", obj.get("realcard"), currentRow);
                this.getModel().setValue("repairamount", obj.get("repairamount"), currentRow);
            }

            // The header fields are copied after the entry rows.
            this.getModel().setValue("billno", data.get("billno"));
            this.getModel().setValue("applydate", data.get("applydate"));
            this.getModel().setValue("reason", data.get("reason"));
            this.getModel().setValue("billstatus", data.get("billstatus"));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        CardEntry entryEntity = this.getControl("entryentity");
        // Row clicks on the card entry call entryRowClick on this plugin.
        entryEntity.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId("fa_repair_asset_detail");
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        parameter.setCloseCallBack(new CloseCallBack(this, "showassetdetail"));
        int row = evt.getRow();
        DynamicObject realCard = (DynamicObject)this.getModel().getValue("realcard", row);
        // Without a card on the row, the realcard, unit and assetamount params are not set, and
        // the detail form then sets those fields to null.
        if (realCard != null) {
            parameter.setCustomParam("realcard", realCard.getLong("id"));
            parameter.setCustomParam("unit", realCard.getLong(Fa.id("unit")));
            parameter.setCustomParam("assetamount", realCard.get("assetamount"));
        }
        // These five row values are sent under the same keys the detail form later returns, so a
        // round trip writes them back to the same fields.
        parameter.setCustomParam("eburdenamount", this.getModel().getValue("eburdenamount", row));
        parameter.setCustomParam("cburdenamount", this.getModel().getValue("cburdenamount", row));
        parameter.setCustomParam("repairamount", this.getModel().getValue("repairamount", row));
        parameter.setCustomParam("damagetype", this.getModel().getValue("damagetype", row));
        parameter.setCustomParam("repairresult", this.getModel().getValue("repairresult", row));

        // The currency is read from the header, not the row, and is sent only as an id when
        // present.
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        if (currency != null) {
            parameter.setCustomParam("currency", currency.getLong("id"));
        }

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the asset detail close is handled; any other action id, or return data that is not
        // a Map, changes nothing.
        if (actionId.equals("showassetdetail")) {
            if (e.getReturnData() instanceof Map) {
                Map<String, Object> returnData = (Map<String, Object>)e.getReturnData();
                for (Map.Entry<String, Object> mapEntry : returnData.entrySet()) {
                    // Every returned key is set on the entry's current row, which is taken to be
                    // the row that was clicked.
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel().setValue(mapEntry.getKey(), mapEntry.getValue(), rowIndex);
                }
                // Example: a returned eburdenamount of 300 sets that row's eburdenamount to 300
                // and the header eballamount to 300.
                this.getModel().setValue("eballamount", returnData.get("eburdenamount"));
            }
        }

    }
}
