/*
 * Builds and guards a desktop bill that transfers physical asset cards from the current user to a
 * receiver. A new bill is built only when the caller passes a card status of READY. The sender is
 * then set to the logged-in user and their department and company are filled in, asset org and
 * store place are taken from custom parameters, and, when a card id is given, one entry row is
 * created from that card. Pickers are narrowed: cards to those held by the user in the header
 * asset org that aren't data assets and aren't already on the bill, receivers to anyone but the
 * sender, and receiver departments through FaF7DeptUtils using the card's org. Changing the
 * receiver fills the receiver department, and changing a row's card fills that row's use
 * department and amount. Bound bills show the sender's picture, lock amount, and hide save and
 * submit once in status D.
 */
package kd.fi.fa.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.SourceFlagEnum;
import kd.fi.fa.business.dao.factory.FaBillDaoFactory;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.ImageUtil;
import kd.fi.fa.utils.FaAddHeadPicture;
import kd.fi.fa.utils.FaF7DeptUtils;

public class FaAssetTransferPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit realcard = this.getControl("realcard");
		realcard.addBeforeF7SelectListener(evt -> {
			ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> filters = param.getListFilterParameter().getQFilters();
			// Only cards whose head user is the logged-in user can be picked.
			QFilter quser = new QFilter("headuseperson", "=", ContextUtil.getUserId());
			filters.add(quser);
			DynamicObject assetOrg = (DynamicObject) getModel().getValue("assetorg");
			// Without a header asset org, cards from every asset unit the user holds are listed.
			if (assetOrg != null) {
				QFilter qAssetOrg = new QFilter("assetunit", "=", assetOrg.getPkValue());
				filters.add(qAssetOrg);
			}
			filters.add(new QFilter("sourceflag", "!=", SourceFlagEnum.DATAASSET.name()));
			// 排除已选择的卡片
			DynamicObjectCollection entryEntity = getModel().getEntryEntity("assettransferentry");
			// Blank rows yield null ids, which are dropped so the exclusion list holds only chosen
			// cards; for example, rows with cards 11 and 12 and one blank row give {11, 12}.
			Set<Object> cardIdSet = entryEntity.stream().map(v -> v.get("realcard.id")).filter(v -> v != null)
					.collect(Collectors.toSet());
			// The exclusion is and-ed onto the first filter in the list instead of being added as
			// its own entry.
			filters.get(0).and(new QFilter("id", "not in", cardIdSet));
		});

		BasedataEdit receiverF7 = this.getControl("receiver");
		receiverF7.addBeforeF7SelectListener(this::beforeReceiverF7Select);

		BasedataEdit receiverDeptF7 = this.getControl("receiver_dpt");
		receiverDeptF7.addBeforeF7SelectListener(evt -> {
			FormShowParameter showParameter = this.getView().getFormShowParameter();

			// A card id from the caller takes precedence; otherwise the card on the first entry
			// row is used.
			String realcardId = (String) showParameter.getCustomParam("realcardid");

			DynamicObject realCardDyo;
			if (!StringUtils.isEmpty(realcardId)) {
				realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realcardId);
			}else{
				DynamicObjectCollection entryEntity = getModel().getEntryEntity("assettransferentry");
				// 当id为空时，根据模型中的数据判断
				if (entryEntity.size() == 0) return;
				realCardDyo = entryEntity.get(0).getDynamicObject("realcard");
				if (null == realCardDyo) return;
			}
			DynamicObject cardOrg = realCardDyo.getDynamicObject("org");

			DynamicObject assetUnit = (DynamicObject) this.getModel().getValue("assetorg");
			// 过滤接收部门
			FaF7DeptUtils.beforeDeptSelect(evt, cardOrg, assetUnit);
		});
	}

	@Override
	public void afterCreateNewData(EventObject eventObject) {
		super.afterCreateNewData(eventObject);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// All four custom parameters are cast to String, so callers must pass them as strings.
		String realcardId = (String)showParameter.getCustomParam("realcardid");
		String assetunitId = (String)showParameter.getCustomParam("assetunitid");
		String storeplaceid = (String)showParameter.getCustomParam("storeplaceid");
		String cardStatus = (String)showParameter.getCustomParam("cardstatus");
		// The status check ignores case, and a missing status counts as not ready; clearing the
		// changed flag before closing keeps the half-built bill from being treated as edited.
		if (!"READY".equalsIgnoreCase(cardStatus)) {
			this.getView().showMessage(ResManager.loadKDString("实物卡片不是就绪状态，无法进行移交操作。", "FaAssetTransferPlugin_0", "fi-fa-formplugin", new Object[0]));
			this.getModel().setDataChanged(false);
			this.getView().close();
		} else {
			Long userId = ContextUtil.getUserId();
			this.getModel().setValue("sender", userId);
			// The value is read back after setting it so the user id becomes the base-data object
			// carrying the picture field.
			DynamicObject sender = (DynamicObject)this.getModel().getValue("sender");
			String pictureField = sender.getString("picturefield");
			String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
			Image userImage = this.getControl("picturefield");
			userImage.setUrl(imageFullUrl);
			Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId(userId);
			// A department id of 0 means the user has none, and the form closes before any header
			// field other than sender is set.
			if ((Long)dpt.get("dpt") == 0L) {
				this.getView().showMessage(ResManager.loadKDString("该用户没有部门，无法进行资产移交。", "FaAssetTransferPlugin_1", "fi-fa-formplugin", new Object[0]));
				this.getView().close();
				return;
			}

			this.getModel().setValue("dptnames", dpt.get("dpt"));
			// The company is resolved from the sender's department; a null or empty result also
			// closes the form.
			Map<String, Object> depParent = OrgUnitServiceHelper.getCompanyfromOrg(dpt.get("dpt"));
			if (depParent != null && !depParent.isEmpty()) {
				this.getModel().setValue("org", depParent.get("id"));
				this.getModel().setValue("assetorg", assetunitId);
				this.getModel().setValue("storeplace", storeplaceid);
				// The receiver department is filled here only when a receiver already has a value
				// at this point.
				DynamicObject receiver = (DynamicObject)this.getModel().getValue("receiver");
				if (receiver != null) {
					Map<String, Object> receiver_dpt = FaAddHeadPicture.getDptNameByUserId((Long)receiver.getPkValue());
					this.getModel().setValue("receiver_dpt", receiver_dpt.get("dpt"));
				}

				// This runs only after the company check passes; with no card id the entry stays
				// empty.
				this.initEntity(realcardId);
			} else {
				this.getView().showMessage(ResManager.loadKDString("该用户没有公司，无法进行资产移交。", "FaAssetTransferPlugin_2", "fi-fa-formplugin", new Object[0]));
				this.getView().close();
			}
		}
	}

	private void initEntity(String realcardId) {
		if (StringUtils.isNotEmpty(realcardId)) {
			IDataModel dataModel = this.getModel();
			// One row is created and written at index 0, the first row of the entry.
			dataModel.batchCreateNewEntryRow("assettransferentry", 1);
			DynamicObject realCardDyo = FaBillDaoFactory.getInstance("fa_card_real").queryOne(realcardId);
			Object useDept = realCardDyo.get("headusedept");
			dataModel.setValue("realcard", realcardId, 0);
			dataModel.setValue("usedept", useDept, 0);
			// The amount is copied from the card's asset amount and is locked from editing in
			// beforeBindData.
			dataModel.setValue("amount", realCardDyo.getBigDecimal("assetamount"), 0);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
		case "receiver":
			// The department is filled only when a receiver is chosen and none was set, so a
			// manually chosen department survives receiver changes.
			if (!ObjectUtils.isEmpty(this.getModel().getValue("receiver"))
					&& ObjectUtils.isEmpty(this.getModel().getValue("receiver_dpt"))) {
				DynamicObject receiver = (DynamicObject)this.getModel().getValue("receiver");
				if (receiver != null) {
					Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long)receiver.getPkValue());
					this.getModel().setValue("receiver_dpt", dpt.get("dpt"));
				}
			}
			break;
		case "realcard":
			// Only the first change in the set is read, to get the row that was edited.
			ChangeData changeData = e.getChangeSet()[0];
			int rowIndex = changeData.getRowIndex();
			DynamicObject realCard = (DynamicObject)this.getModel().getValue("realcard");
			if (null != realCard) {
				DynamicObject headusedept = realCard.getDynamicObject("headusedept");
				// The use department and amount follow the chosen card; clearing the card clears
				// the use department but leaves the amount as it was.
				this.getModel().setValue("usedept", headusedept, rowIndex);
				this.getModel().setValue("amount", realCard.getBigDecimal("assetamount"), rowIndex);
			} else {
				this.getModel().setValue("usedept", null);
			}
		}

	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject sender = (DynamicObject)this.getModel().getValue("sender");
		// This runs on every bind, including bills opened later, so the picture and the sender's
		// department are refreshed from the current sender.
		String pictureField = sender.getString("picturefield");
		String imageFullUrl = ImageUtil.getImageTruePath(pictureField);
		Image userImage = this.getControl("picturefield");
		userImage.setUrl(imageFullUrl);
		Map<String, Object> dpt = FaAddHeadPicture.getDptNameByUserId((Long)sender.getPkValue());
		this.getModel().setValue("dptnames", dpt.get("dpt"));
		// A row index of -1 applies the lock to the amount field across the entry rather than to
		// one row.
		this.getView().setEnable(Boolean.FALSE, -1, new String[]{"amount"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Clearing the changed flag means values set while loading and binding don't count as user
		// edits.
		this.getView().getModel().setDataChanged(false);
		IFormView view = this.getView();
		DynamicObject bill = view.getModel().getDataEntity();
		// Bills in status D can't be saved or submitted from this form; "sava" is the save key as
		// used here.
		if (bill.getString("billstatus").equals(BillStatus.D.toString())) {
			view.setVisible(Boolean.FALSE, new String[]{"sava"});
			view.setVisible(Boolean.FALSE, new String[]{"submit"});
		}

	}

	public void beforeReceiverF7Select(BeforeF7SelectEvent e) {
		IDataModel model = this.getModel();
		ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
		// The sender is excluded by id so the user can't pick themselves as receiver; this filter
		// is added alongside any the list already has.
		qFilters.add(new QFilter("id", "not in", ((DynamicObject)model.getValue("sender")).getPkValue()));
    }
}
