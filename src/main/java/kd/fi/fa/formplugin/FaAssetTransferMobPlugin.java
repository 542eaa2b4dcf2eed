/*
 * Lets a mobile user hand over one physical asset card, whose id arrives as the form's "id" custom
 * parameter. When a new bill is created, the card is loaded and its status checked, and its store
 * place and asset unit are copied to the header before one entry row pointing at the card is
 * added. Binding then shows the sender's picture, name and phone. Choosing a receiver fills an
 * empty receiver department from the receiver's admin org, and the department picker is narrowed
 * by the card's org unless that org shares departments. The edit button opens a floating telephone
 * form, and a submit that leaves the bill in status B closes the form and asks the parent to
 * refresh.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaUserUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;

public class FaAssetTransferMobPlugin extends AbstractMobBillPlugIn implements IBillPlugin {

	public static final Log log = LogFactory.getLog(FaAssetTransferMobPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btn_edit is acted on in click; the other two keys reach the switch and match no
		// case.
		this.addClickListeners(new String[]{"btn_cancel", "btn_submit", "btn_edit"});
		BasedataEdit receiverDeptF7 = this.getControl("receiver_dpt");
        receiverDeptF7.addBeforeF7SelectListener(evt -> {
            // The card is re-read each time the picker opens, so the range follows the card's
            // current org.
            Object realCardPKID = this.getView().getFormShowParameter().getCustomParam("id");
            DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realCardPKID);
            DynamicObject cardOrg = realCardDyo.getDynamicObject("org");

            DynamicObject assetUnit = (DynamicObject)this.getModel().getValue("assetorg");
            // When the card's org shares departments, no range is set and the picker shows its
            // default list.
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(cardOrg);
            if (!departSharing) {
                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // The range is set only when the header asset org is filled, but its department
                // ids come from the card's org, not from that header value.
                if (assetUnit != null) {
                    Long assetOrgId = cardOrg.getLong("id");
                    List<Long> resultList = FaAssetUnitAndUseDeptUnits.queryEnableDeptByOrg(assetOrgId);
                    formShowParameter.setCustomParam("range", resultList);
                }
            }
        });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The sender defaults to the logged-in user and the source type to "1" before the entry is
		// built, because createANewRealCardEntry may close the view.
		this.getModel().setValue("sender", ContextUtil.getUserId());
		this.getModel().setValue("sourcetype", "1");
		this.createANewRealCardEntry();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// With no sender, the image and labels keep whatever they showed at design time.
		DynamicObject sender = (DynamicObject)this.getModel().getValue("sender");
		if (sender != null) {
			Image img_applier = this.getView().getControl("img_applier");
			img_applier.setUrl(ImageUtil.getImageTruePath(sender.getString("picturefield")));
			this.updateLabelByName("lab_applier_name", sender.getString("name"));
			this.updateLabelByName("lab_telephone", sender.getString("phone"));
		}

	}

	private void createANewRealCardEntry() {
		Object realCardPKID = this.getView().getFormShowParameter().getCustomParam("id");
		DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realCardPKID);
		if (realCardDyo != null) {
			String bizStatus = realCardDyo.getString("bizstatus");
			// The comparison ignores case, so "ready" also passes; any other status, including
			// null, shows the error and closes the form without adding a row.
			if (!"READY".equalsIgnoreCase(bizStatus)) {
				this.getView().showErrorNotification(ResManager.loadKDString("实物卡片不是就绪状态，无法进行移交操作。", "FaAssetTransferMobPlugin_0", "fi-fa-formplugin", new Object[0]));
				this.getView().close();
				return;
			}

			Object storePlace = realCardDyo.get("storeplace");
			this.getModel().setValue("storeplace", storePlace);
			this.getModel().setValue("assetorg", realCardDyo.get("assetunit"));
		}

		// This is also reached when the card lookup returns null; the row still references the
		// given id, but the header store place and asset org stay empty.
		int rowIndex = this.getModel().createNewEntryRow("assettransferentry");
		this.getModel().setValue("realcard", realCardPKID, rowIndex);
		// Each transfer row carries one card, so the quantity is fixed at 1.
		this.getModel().setValue("amount", 1, rowIndex);
	}

	private void updateReceiverInfo() {
		IDataModel model = this.getModel();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject receiver = dataEntity.getDynamicObject("receiver");
		DynamicObject receiverDept = dataEntity.getDynamicObject("receiver_dpt");
		// The admin org is looked up before the checks, so it is fetched even when a department is
		// already set.
		DynamicObject adminOrg = FaUserUtils.getAdminOrgByUser(receiver);
		// The department is filled only when a receiver is set and no department was chosen, so a
		// department the user picked is never overwritten.
		if (!ObjectUtils.isEmpty(receiver) && ObjectUtils.isEmpty(receiverDept) && receiver != null) {
			model.setValue("receiver_dpt", adminOrg);
		}

	}

	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String ctrlName = e.getProperty().getName();
        // Only "receiver" is handled; changes to any other property are ignored.
        switch (ctrlName) {
            case "receiver":
                log.info("由变更接收人触发变更接收人的所在公司及部门，开始");
                this.updateReceiverInfo();
        }
    }

	private Label getLabelById(String id) {
		return this.getView().getControl(id);
	}

	/**
	 * getLabelById casts the control, so the key passed here must name a Label.
	 */
	private void updateLabelByName(String labId, String value) {
		this.getLabelById(labId).setText(value);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button)source;
			switch (button.getKey()) {
			case "btn_edit":
				this.showEditTelephoneForm();
			}
		}
	}

	private void showEditTelephoneForm() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
		mobileBillShowParameter.setFormId("fa_transfer_edit_mob");
		mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// The applier passed is the current user rather than the bill's sender, and the bill's
		// stored telephone is the starting value.
		mobileBillShowParameter.setCustomParam("fld_applier", ContextUtil.getUserId());
		mobileBillShowParameter.setCustomParam("fld_telephone", dataEntity.get("appliertelephone"));
		// The callback key lets returns from the edit form be told apart when this form receives
		// them.
		mobileBillShowParameter.setCloseCallBack(new CloseCallBack(this, "fa_asset_transfer_mob"));
		this.getView().showForm(mobileBillShowParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
		if (success) {
			String billStatus = this.getModel().getDataEntity().getString("billstatus");
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			// Only a submit that leaves the bill in status B closes the form; saves, failures and
			// submits ending in other statuses keep it open.
			if ("submit".equals(operateKey) && BillStatus.B.toString().equals(billStatus)) {
				ReturnDataBean returnDataBean = new ReturnDataBean(ReturnDataBean.ActionCode.CloseAndUpdate);
				this.getView().returnDataToParent(returnDataBean);
				this.getView().close();
			}
		}

	}
}
