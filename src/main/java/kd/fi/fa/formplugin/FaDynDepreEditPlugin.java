/*
 * Lets the user choose physical asset cards in one asset book that should switch to dynamic
 * depreciation, and saves that choice as records in fa_card_dynamic. On open, the form takes org,
 * depreciation use and start period from the book and fills the entry rows with the cards from the
 * last saved switch. The realcard lookup offers only initial, ready cards that are not already
 * used. The picked cards are written into the rows from a row index kept in the page cache, which
 * must be set before fillEntries runs. Save compares the rows with the stored records, checks the
 * book, then deletes, flags and inserts in one transaction, then writes the operation log and
 * refreshes.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.factory.FaFinCardDaoFactory;
import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.business.periodclose.FutureBizChecker;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDepreUtil;
import kd.fi.fa.business.utils.FaOperateLogUtil;
import kd.fi.fa.common.util.Fa;

public class FaDynDepreEditPlugin extends AbstractFormPlugin {

	/**
	 * Action id that ties the realcard lookup closing back to closedCallBack.
	 */
	private static final String CALLBACK_REALCARD_F7 = "callbackrealcardf7";

	/**
	 * Page cache key for the row where fillEntries starts writing. It is stored as a string and
	 * read with Integer.parseInt, so it must be set first: "0" when the form opens, or the lookup
	 * row.
	 */
	private static final String CACHE_ROW_INDEX = "cache_rowIndex";



	/**
	 * Record entity; rows written by this form carry entityname FA_DYNDEPRE and use the book id as
	 * changebillid.
	 */
	public static final String ENTITYNAME_CARD_DYNAMIC = "fa_card_dynamic";

	/**
	 * Marks records made by this form. The lookup excludes cards found in records with any other
	 * entityname.
	 */
	private static final String FA_DYNDEPRE = "fa_dyndepre";

	/**
	 * 动态算法切换单据打开的时候，
	 * 根据资产账簿带出组织、折旧维度、启用期间。
	 * 根据“上次切换记录”，把上次切换的卡片带出来。
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The book id arrives as a custom parameter of the show parameter; the book query result
		// is used without a null check.
		Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");
		DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook",
				"org,depreuse,startperiod", new QFilter("id", "=", bookid).toArray());
		Object orgid = book.get("org"); // 组织
		Object depreuseid = book.get("depreuse");// 折旧维度
		Object startPeriodId = book.get("startperiod");// 启用期间

		IDataModel model = this.getModel();
		model.setValue("org", orgid);
		model.setValue("depreuse", depreuseid);
		model.setValue("startperiod", startPeriodId);

		// 根据“上次切换记录”，把上次切换的卡片带出来。

		DynamicObjectCollection changeRecords = QueryServiceHelper.query(ENTITYNAME_CARD_DYNAMIC,
				"realcard",
				new QFilter[] { new QFilter("entityname", "=", FA_DYNDEPRE), new QFilter("changebillid", "=", bookid) });
		// Collecting into a set drops duplicate cards before they are written into rows.
		Set<Object> realcardidset = changeRecords.stream().map(v -> v.get("realcard")).collect(Collectors.toSet());

		// Start the fill at the first row so the previous switch appears from row 0.
		this.getPageCache().put(CACHE_ROW_INDEX, "0");

		fillEntries(realcardidset);

	}

	/**
	 * 根据行号设置页面缓存；过滤初始化之后状态为启用的卡片。
	 *
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit realcardEdit = this.getView().getControl("realcard");
		// Every realcard lookup passes through realcardF7Filter before it opens.
		realcardEdit.addBeforeF7SelectListener(this::realcardF7Filter);

		// Toolbar clicks reach itemClick, where the save button is handled.
		this.addItemClickListeners("toolbarap");
	}

	/**
	 * Builds the allowed id set as initial cards minus cards already in the rows or in other
	 * dynamic records. Example: initial master ids {A,B,C}, rows hold A, another record holds B,
	 * so only C is offered.
	 */
	private void realcardF7Filter(BeforeF7SelectEvent evt) {

		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CALLBACK_REALCARD_F7));

		// 设置当前行号
		this.getPageCache().put(CACHE_ROW_INDEX, evt.getRow()+"");

		IDataModel model = this.getModel();
		Object orgid = ((DynamicObject) model.getValue("org")).get("id");
		Object depreUseId = ((DynamicObject) model.getValue("depreuse")).get("id");
		Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");

		DynamicObject startperiod = (DynamicObject) model.getValue("startperiod");
		Date begindate = startperiod.getDate("begindate");

		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		Set<Object> selectedRealCardIdSet = entryEntity.stream().map(v -> v.get("realcard.id"))
				.filter(v -> v != null).collect(Collectors.toSet());

		DynamicObjectCollection initFinCards = QueryServiceHelper.query("fa_card_fin",
				"realcard.masterid",
				new QFilter[] { new QFilter("org", "=", orgid), new QFilter("depreuse", "=", depreUseId),
						new QFilter("assetbook", "=", bookid), new QFilter("bizperiod", "=", 0L) });
		// Finance cards with bizperiod 0 in this org, depreciation use and book are the initial
		// cards; their real card master ids are the candidates.
		Set<Object> initMasterIdSet = initFinCards.stream().map(v -> v.get("realcard.masterid")).collect(Collectors.toSet());

		DynamicObjectCollection dynCards = QueryServiceHelper.query("fa_card_dynamic", "realcard.id",
				new QFilter[] { new QFilter("assetbook", "=", bookid),
						new QFilter("entityname", "!=", FA_DYNDEPRE) });
		Set<Object> dynCardIdSet = dynCards.stream().map(v -> v.get("realcard.id")).collect(Collectors.toSet());

		// Merging both exclusion sources lets one removeAll drop every card that is already used.
		selectedRealCardIdSet.addAll(dynCardIdSet);
		initMasterIdSet.removeAll(selectedRealCardIdSet); // 剔除动态算法用已经用过的卡片。

		QFilter filter = new QFilter("id", "in", initMasterIdSet);
		ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
		List<QFilter> filters = param.getListFilterParameter().getQFilters();
		filters.add(filter);
		// On top of the id filter, only cards with READY status are listed.
		filters.add(new QFilter("bizstatus", "=", BizStatusEnum.READY));//状态正常

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);

		// Other callbacks pass through; only the realcard lookup result is read.
		if (StringUtils.equalsIgnoreCase(evt.getActionId(), CALLBACK_REALCARD_F7)) {
			Object returnData = evt.getReturnData();
			if (returnData instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;

				Set<Object> realCardIds = new HashSet<>();
				for (ListSelectedRow row : returnDataList) {
					realCardIds.add(row.getPrimaryKeyValue());
				}

				// The selected primary keys are written from the cached row onward.
				fillEntries(realCardIds);
			}

		}

	}

	/**
	 * Writes each id into consecutive rows from the cached index, overwriting existing rows and
	 * inserting new ones past the end. Example: 3 rows, index 2, three ids: row 2 is overwritten,
	 * then rows 3 and 4 are inserted. Set order is not fixed, so the row order of the cards is not
	 * fixed either.
	 */
	private void fillEntries(Set<Object> realCardIds) {

		IDataModel model = this.getModel();
		int entryRowCount = model.getEntryRowCount("entryentity");

		// 从缓存的行号开始填充
		int startIndex = Integer.parseInt(this.getPageCache().get(CACHE_ROW_INDEX));

		// Values set between beginInit and endInit do not fire change events; updateView then
		// redraws the grid.
		model.beginInit();
		for (Object realCardId : realCardIds) {
			if (startIndex >= entryRowCount) {
				// insertEntryRow returns the index of the new row, which becomes the write
				// position.
				startIndex = model.insertEntryRow("entryentity", startIndex);
			}
			model.setValue("realcard", realCardId, startIndex);
			startIndex++;
		}
		model.endInit();
		this.getView().updateView("entryentity");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();

		if ("save".equalsIgnoreCase(itemKey)) {
			Object bookid = this.getView().getFormShowParameter().getCustomParam("bookid");

			DynamicObject book = QueryServiceHelper.queryOne("fa_assetbook",
					"org,depreuse,startperiod,curperiod,status",
					new QFilter("id", "=", bookid).toArray());
			Long orgId = book.getLong("org");
			Long depreuseId = book.getLong("depreuse");
			Long startperiodId = book.getLong("startperiod");
			Long curperiodId = book.getLong("curperiod");
			// Status "C" means the book has finished initialization, so the switch is refused.
			String status = book.getString("status");

			// 初始化后，不允许操作
			if(status.equals("C"))
				throw new KDBizException(ResManager.loadKDString("对应账簿已结束初始化，不允许操作。" ,"FaDynDepreEditPlugin_0", "fi-fa-formplugin" ));

			// 当前期间等于启用期间的时候才能操作
			if(startperiodId.longValue() != curperiodId.longValue())
				throw new KDBizException(ResManager.loadKDString("当前期间不等于启用期间，不能操作。" ,"FaDynDepreEditPlugin_1", "fi-fa-formplugin" ));


			/**
			 * 当期或后续期间没有折旧汇总生成凭证
			 */
			if(FaDepreUtil.hasVoucher(orgId,depreuseId,curperiodId,true))
				throw new KDBizException(ResManager.loadKDString("当期或后续期间折旧汇总已生成凭证，操作失败。","FaDynDepreEditPlugin_2", "fi-fa-formplugin" ));


			// 上次切换记录中的卡片
			DynamicObjectCollection oldDynCards = QueryServiceHelper.query(ENTITYNAME_CARD_DYNAMIC,
					"realcard",
					new QFilter[] { new QFilter("entityname", "=", FA_DYNDEPRE), new QFilter("changebillid", "=", bookid) });
			Set<Object> realCardPkSetInDb = oldDynCards.stream().map(v -> v.get("realcard")).collect(Collectors.toSet());

			IDataModel model = this.getModel();
			int entryRowCount = model.getEntryRowCount("entryentity");
			// A HashSet sized to the row count with load factor 1.
			Set<Object> realCardPkSetInput = new HashSet<>(entryRowCount,1);
			for (int i = 0; i < entryRowCount; i++) {
				Object realCardPK = model.getValue("realcard_id", i);
				// Empty rows give a null or "0" key and are skipped.
				if (realCardPK != null && !"0".equals(realCardPK.toString())) {
					realCardPkSetInput.add(realCardPK);
				}
			}

			// set(1)-set(2) ,之前有现在没有的，即要删除的卡片[ 动态算法记录只能被删除 ]
			Set<Object> realCardPkSetDeleted = new HashSet<>(realCardPkSetInDb);
			// Example: stored {A,B}, rows {B,C}: A is to be deleted here, and C is new in the
			// difference below.
			realCardPkSetDeleted.removeAll(realCardPkSetInput);

			DynamicObject org = (DynamicObject) model.getValue("org");
			DynamicObject startperiod = (DynamicObject) model.getValue("startperiod");
			//期初或后续期间没有卡片状态为维护中 的业务
			if (realCardPkSetDeleted.size() > 0) {
				Date begindate = startperiod.getDate("begindate");
				// Removed cards must have no later business from the start period's begin date; a
				// found case aborts the save with its message.
				FutureBizChecker futureBizChecker = new FutureBizChecker(null, org.getPkValue(),
						realCardPkSetDeleted, begindate, BusyTypeDetailEnum.REAL_FIN_CHG);
				futureBizChecker.setCompDate4EndDate(false); //期初判断，日期闭区间*(开始日期>=业务日期)
				Optional<String> checkResult = futureBizChecker.check();
				if (checkResult.isPresent()) {
					String msg = String.format(ResManager.loadKDString(
							"删除的卡片存在后续业务，不允许操作：%s。","FaDynDepreEditPlugin_3", "fi-fa-formplugin" ),
							checkResult.get());
					throw new KDBizException(msg);
				}
			}

			// set(2)-set(1), 现在有之前没有的，即新增的卡片
			Set<Object> realCardPkSetNewInput = new HashSet<>(realCardPkSetInput);
			realCardPkSetNewInput.removeAll(realCardPkSetInDb);

			//期初或后续期间没有卡片状态为维护中 的业务
			if (realCardPkSetNewInput.size() > 0) {
				Date begindate = startperiod.getDate("begindate");
				// New cards get the same future-business check before anything is written.
				FutureBizChecker futureBizChecker = new FutureBizChecker(null, org.getPkValue(),
						realCardPkSetNewInput, begindate, BusyTypeDetailEnum.REAL_FIN_CHG);
				futureBizChecker.setCompDate4EndDate(false); //期初判断，日期闭区间*(开始日期>=业务日期)
				Optional<String> checkResult = futureBizChecker.check();
				if (checkResult.isPresent()) {
					String msg = String.format(ResManager.loadKDString(
							"新增的卡片存在后续业务，不允许操作：%s。","FaDynDepreEditPlugin_4", "fi-fa-formplugin" ),
							checkResult.get());
					throw new KDBizException(msg);
				}
			}

			// With no difference on either side, no transaction is opened.
			if (realCardPkSetDeleted.size() == 0 && realCardPkSetNewInput.size() == 0) {
				this.getView().showSuccessNotification(ResManager.loadKDString("无须保存，没有变化数据。","FaDynDepreEditPlugin_5", "fi-fa-formplugin" ));
				return;
			}

            // Any throwable marks the transaction for rollback and is rethrown, so the deletion,
            // the finance card update and the inserts succeed or fail together.
            try (TXHandle h = TX.required("saveFaCardDynamic")) {
                try {
                    // 删除之前的卡片
                    if (realCardPkSetDeleted.size() > 0) {
                        SqlBuilder delSql = new SqlBuilder();
                        Object depreUseId = model.getValue(Fa.id("depreuse"));
                        // Deletes the stored rows that match the form's depreciation use and any
                        // removed card id.
                        delSql.append("delete FROM t_fa_card_dynamic WHERE ")
                                .append(" fdepreuseid = ?", new Object[] { depreUseId })
                                .appendIn(" and frealcardid ", realCardPkSetDeleted.toArray());

                        DB.execute(FaConstants.faDBRoute, delSql);
                    }

                    // 保存新的数据
                    List<DynamicObject> dynamicCards = new ArrayList<>(realCardPkSetNewInput.size());
                    // New records are built from the entity metadata in memory and saved in one
                    // call after the finance card update.
                    MainEntityType type = EntityMetadataCache
                            .getDataEntityType(ENTITYNAME_CARD_DYNAMIC);
                    for (Object realCardPk : realCardPkSetNewInput) {
                        DynamicObject dynamicCard = new DynamicObject(type);
                        dynamicCard.set("realcard", realCardPk);// 实物卡片
                        dynamicCard.set("assetbook", bookid);
                        dynamicCard.set("depreuse", model.getValue("depreuse"));
                        // The record date equals the begin date of the start period.
                        dynamicCard.set("date", startperiod.getDate("beginDate"));// 启用日期，跟启用期间的开始日期一样
                        dynamicCard.set("entityname", FA_DYNDEPRE);
                        dynamicCard.set("changebillid", bookid);

                        dynamicCards.add(dynamicCard);
                    }

                    // 更新财务卡片-isneeddepre字段
                    IFaFinCardDao fCardDao = FaFinCardDaoFactory.getInstance();
                    String[] selectFields = { "isneeddepre" };
                    Set<Object> realCardPkSetCopy = new HashSet<>(realCardPkSetDeleted.size()+realCardPkSetNewInput.size());
                    realCardPkSetCopy.addAll(realCardPkSetDeleted);
                    realCardPkSetCopy.addAll(realCardPkSetNewInput);
                    if(realCardPkSetCopy.size() > 0) {
                        // Finance cards of the current period for both removed and new cards go
                        // through copyFinCards, with getDyFinHandler applied to the field
                        // isneeddepre.
                        fCardDao.copyFinCards(curperiodId, depreuseId, realCardPkSetCopy.toArray(), getDyFinHandler(), selectFields, null);
                    }

                    if (dynamicCards.size() > 0) {
                        SaveServiceHelper.save(dynamicCards.toArray(new DynamicObject[0]));
                    }

                    h.commit();
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FaDynDepreEditPlugin_6", "fi-fa-formplugin" ));
                } catch (Throwable e) {
                    h.markRollback();
                    throw e;
                }
            }

            // 插入操作日志
            try {
                // Runs after the commit; failures are swallowed so logging cannot fail a save that
                // is already committed.
                insertLog(realCardPkSetDeleted, realCardPkSetNewInput, orgId);
            } catch (Throwable ignore) {
                // ignore
            }

			// Reloads the form so the rows show the saved state.
			this.getView().invokeOperation("refresh");
		}
	}

	/**
	 * Handler passed to copyFinCards; it sets isneeddepre to true on each card it is given.
	 */
	private IBizSetCardDataHandler getDyFinHandler() {
        return card-> {
            updateFinHandler(card);
        };
    }

    private void updateFinHandler(DynamicObject card){
        card.set("isneeddepre", Boolean.TRUE);//是否动态算法计提折旧.勾上
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
	}

	// 插入日志
	private void insertLog(Set<Object> realCardPkSetDeleted, Set<Object> realCardPkSetNewInput, Long orgId) {

		// Builds one or more log entries per side, each kept near 255 characters by getOpDescList.
		final String prefix = ResManager.loadKDString("切换动态算法成功：", "FaDynDepreEditPlugin_7", "fi-fa-formplugin" );
		final String opName = ResManager.loadKDString("保存", "FaDynDepreEditPlugin_8", "fi-fa-formplugin" );//操作名称

		List<String> opDescList = new ArrayList<>(realCardPkSetDeleted.size() + realCardPkSetNewInput.size());
		String deletePrefix;

		// 被删除的
		if (!realCardPkSetDeleted.isEmpty()) {
			deletePrefix = ResManager.loadKDString("删除的实物卡片编码：", "FaDynDepreEditPlugin_9", "fi-fa-formplugin" );

			// Space left for card numbers once both prefixes are counted against the 255-character
			// budget.
			int maxLength = 255 - prefix.length() - deletePrefix.length();

			Set<String> deleteNums = QueryServiceHelper
					.query("fa_card_real", "number",
							new QFilter[] { new QFilter("id", "in", realCardPkSetDeleted) })
					.stream().map(v -> v.getString("number")).collect(Collectors.toSet());
			// Deleted card numbers are logged before new ones.
			opDescList.addAll(getOpDescList(deleteNums, prefix + deletePrefix, maxLength));
		}

		// 新增的
		if (!realCardPkSetNewInput.isEmpty()) {
			Set<String> newNums = QueryServiceHelper
					.query("fa_card_real", "number",
							new QFilter[] { new QFilter("id", "in", realCardPkSetNewInput) })
					.stream().map(v -> v.getString("number")).collect(Collectors.toSet());

			String newPrefix = ResManager.loadKDString("新增的实物卡片编码：", "FaDynDepreEditPlugin_10", "fi-fa-formplugin" );
			int maxLength = 255 - prefix.length() - newPrefix.length();
			opDescList.addAll(getOpDescList(newNums, prefix + newPrefix, maxLength));
		}
		List<AppLogInfo> appLogInfos = new ArrayList<>(opDescList.size());
		for (String opDesc : opDescList) {
			// Each description becomes its own log entry under FA_DYNDEPRE, and all are written in
			// one batch call.
			appLogInfos.add(FaOperateLogUtil.buildLogInfo(FA_DYNDEPRE, orgId, opName, opDesc));
		}
		FaOperateLogUtil.addBatchLog(appLogInfos);

	}

	/**
	 * 按照所允许的长度组装日志；为了不破坏组装好的编码，只在编码之间的逗号处截断。
	 * @param nums
	 * @param prefix
	 * @param length
	 * @return
	 */
	private List<String> getOpDescList(Set<String> nums, String prefix, int length) {
		// Adds "number," pieces until the buffer passes the limit, then emits everything before
		// the last number without the trailing comma and starts over from that number. Example:
		// limit 10, numbers AAAA, BBBB, CCCC: after CCCC the buffer is 15 long, so "AAAA,BBBB" is
		// emitted and "CCCC," is kept.
		List<String> opDescList = new ArrayList<>(16);
		StringBuilder sb = new StringBuilder();
		for (String newNum : nums) {
			sb.append(newNum).append(",");
			if (sb.length() > length) {
				// lastIndexOf finds where the newest number starts; the -1 also drops the comma
				// before it.
				opDescList.add(prefix + sb.substring(0, sb.lastIndexOf(newNum + ",") - 1));
				sb = new StringBuilder(newNum).append(",");
			}
		}
		// The rest is emitted without its last comma; an empty set still yields one entry that
		// holds only the prefix.
		String str = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
		opDescList.add(prefix + str);
		return opDescList;
	}
}
