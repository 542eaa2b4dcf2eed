/*
 * Static helpers for the fixed-asset module. They work out a user's asset organization by going
 * from the user's department to the organizations it delegates to, build the filter and the count
 * for the inventory records a user is responsible for, and sum or count asset applications,
 * transfers, drawbacks and repairs per person. The methods share no state apart from the logger
 * and can be called in any order. Most of them read raw SQL or query results on the "fa" route and
 * close each DataSet once it has been read.
 */
package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fa.business.constants.FaAssetDrawback;
import kd.fi.fa.business.constants.FaAssetTranfer;
import kd.fi.fa.business.utils.FaAssertOrgUtil;
import kd.fi.fa.business.utils.FaUserUtils;

import org.apache.log4j.Logger;

//资产共性方法类
public class FapUtils {

	private static Logger log = Logger.getLogger(FapUtils.class);
	private static final String SUB_CNT = "subcnt";
	private static final String GET_CNT = "getcnt";

	/**
	 * 获取用户对应的资产组织：先查部门委托的业务单元中的资产组织，再查部门自身是否有资产职能，
	 * 都没有时取用户对应的资产组织
	 */
	public static Long getAssetOrg(DynamicObject user) {
		// 获取单前操作用户所在岗位中的部门信息
		DynamicObject dep = FaUserUtils.getAdminOrgByUser(user);
		// A user with no department gets null here. The other failure path returns 0L, so callers
		// must handle both.
		if (dep == null) {
			log.info("当前用户没有部门");
			return null;
		}

		List<Long> orgs = new LinkedList<Long>();
		orgs.add(dep.getLong("id"));
		log.info("获取到的部门：" + dep.getLong("id"));
		// 对当前部门进行委托人判断，找到此部门委托给的组织
		List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgs, false);
		if (allOrgs != null && allOrgs.size() > 0) {
			log.info("委托的组织：" + allOrgs.get(0));
		}
		// 判断委托给的组织里面是否存在资产组织
		List<Long> assetOrgs = OrgUnitServiceHelper.filterOrgDuty(allOrgs, "09");
		// Stays 0L when no organization in the chain has the asset duty and the user has no asset
		// organization of their own.
		Long assetOrgId = 0L;
		if (assetOrgs.size() > 0) {
			// Only the first organization with the "09" duty is used when several match.
			assetOrgId = assetOrgs.get(0);
			log.info(assetOrgId + "有资产组织职能");
		} else {
			// 委托的业务单元没有资产组织，那么判断当前部门有没有资产组织
			log.info("没有委托业务单元");
			// This fallback checks only the department itself for the same duty.
			assetOrgs = OrgUnitServiceHelper.filterOrgDuty(orgs, "09");
			if (assetOrgs.size() > 0) {
				assetOrgId = assetOrgs.get(0);
				log.info("当前部门" + assetOrgId + "有资产职能");
			} else {
				// 当部门和业务单元都不存在资产组织的话，取当前用户对应的资产组织
				log.info("当前部门没有资产职能");
				dep = FaUserUtils.getAssetOrgByUser(user);
				if (dep != null) {
					assetOrgId = (Long) dep.getPkValue();
					log.info("当前资产组织：" + assetOrgId);
				}
			}
		}
		return assetOrgId;
	}

	/**
	 * 检查当前组织下是否存在库管员
	 */
	public static DynamicObject checkStoreKeeper(IFormView view, Long orgId) {

		//根据资产组织查询库管员
		DynamicObject storeKeeper = FaAssertOrgUtil.getStoreKeeper(orgId);
		// Shows the error on the form and returns null, so the caller must test the result before
		// using it.
		if (storeKeeper == null) {
			view.showErrorNotification(
					ResManager.loadKDString("库管员为空，请联系管理员设置。", "FapUtils_0", "fi-fa-formplugin", new Object[0]));
			return null;
		}
		return storeKeeper;
	}

	/**
	 * 清查实物卡片过滤条件：使用人=当前用户，或者清查方案主定盘员=当前用户，或者清查方案副定盘员=当前用户，或者清查方案委托人=当前用户
	 */
	public static QFilter FindInventoryRecordByUserId(Long userId) {

		// First branch: records whose real card is used by this user, combined with the next
		// condition so that scheme entries in state C are excluded.
		QFilter qFilter = new QFilter("realcard.headuseperson", "=", userId);
		QFilter qFilterEnable = new QFilter("inventschemeentry.billstate", "!=", "C");
		QFilter qStatus = new QFilter("status", "=", "C");
		// 拼接该人作为清查人的清查方案的任务id信息
		SqlBuilder selectCheckerSqlSb = new SqlBuilder();
		// Parameterized query that collects the task rule detail ids where this user is listed as
		// a checker.
		selectCheckerSqlSb.append("select fdetailid from t_fa_invent_taskrule_chk where ", new Object[0]);
		selectCheckerSqlSb.append("fbasedataid= ? ", new Object[] { userId });
		DataSet inventorycheckerDs = DB.queryDataSet("kd.fi.fa.utils.FapUtils.FindInventoryRecordByUserId",
				DBRoute.of("fa"), selectCheckerSqlSb);
		Set<Long> inventorycheckerSet = new HashSet<Long>(1);
		for (Row row : inventorycheckerDs) {
			Long fdetailid = row.getLong("fdetailid");
			inventorycheckerSet.add(fdetailid);
		}
		inventorycheckerDs.close();
		QFilter qInventoryTaskId = new QFilter("id", "in", inventorycheckerSet);

		// Mutates qStatus so it keeps only tasks with status C, a scheme not in state C, and an id
		// among the checker detail ids.
		qStatus.and(new QFilter("inventschemeid.billstate", "!=", "C")).and(qInventoryTaskId);
		// 拼接清查方案中主副定盘员的任务id信息
		DataSet inventoryTaskDs = QueryServiceHelper.queryDataSet("kd.fi.fa.utils.FapUtils.FindInventoryRecordByUserId",
				"fa_inventory_task", "id,inventschemeid,inventorychecker", new QFilter[] { qStatus }, null);
		Set<Long> taskSet = new HashSet<Long>(16);
		for (Row row : inventoryTaskDs) {
			// Rows with a null id are skipped so the task set holds only real ids.
			if (null != row.getLong("id"))
				taskSet.add(row.getLong("id"));
		}
		inventoryTaskDs.close();
		QFilter qTask = new QFilter("inventorytask.id", "in", taskSet);
		// 委托的清查记录
		QFilter qConsignee = new QFilter("inventoryentrust.consignee", "=", userId);
		QFilter qInventschemeentry = new QFilter("inventoryentrust.inventschemeentry.billstate", "!=", "C");
		QFilter qConsign = qInventschemeentry.and(qConsignee);
		// The result matches a record in any of three cases: the user's own card in an open entry,
		// one of the collected tasks, or an open delegation to the user.
		qFilter.and(qFilterEnable).or(qTask).or(qConsign);
		return qFilter;
	}

	/**
	 * 获取该人任务清查单据数量
	 */
	public static int getInventoryCount(Long userId) {
		// Records whose real card is used by this user, under tasks with entry status C and
		// schemes not in state C.
		String sql = "select record.fid id from t_fa_inventory_record record left join t_fa_card_real realcard on record.frealcardid = realcard.fid "
				+ "left join t_fa_invent_taskrule task on task.fdetailid = record.finventorytaskid left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid "
				+ "where scheme.fbillstate !='C' and task.fentrystatus = 'C' and realcard.fheadusepersonid = " + userId;

		DataSet checker = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);

		// Records under task rules where this user is a checker, with the same task and scheme
		// conditions.
		sql = "select record.fid id from t_fa_invent_taskrule_chk chk left join t_fa_invent_taskrule task on chk.fdetailid = task.fdetailid "
				+ "left join t_fa_inventory_record record on task.fdetailid = record.finventorytaskid left join t_fa_inventscheme scheme on scheme.fid = task.finventschemeid "
				+ "where scheme.fbillstate !='C' and task.fentrystatus = 'C' and chk.fbasedataid = " + userId;

		DataSet usePerson = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);

		// Records delegated to this user in schemes not in state C.
		sql = "select entrust.finventoryrecordid id from t_fa_inventory_entrust entrust left join t_fa_inventscheme scheme on entrust.finventschemeentryid = scheme.fid "
				+ "where entrust.fconsigneeid = " + userId + " and scheme.fbillstate !='C'";
		DataSet consignee = DB.queryDataSet("fi-fa-formplugin", DBRoute.of("fa"), sql);

		// A set counts each record once. For example, a record found both through the user's card
		// and through a delegation adds 1, not 2.
		Set<Long> ids = new HashSet<Long>(100);

		while (checker.hasNext()) {
			ids.add(checker.next().getLong("id"));
		}
		while (usePerson.hasNext()) {
			ids.add(usePerson.next().getLong("id"));
		}
		while (consignee.hasNext()) {
			ids.add(consignee.next().getLong("id"));
		}
		checker.close();
		usePerson.close();
		consignee.close();
		// A checker's task without records joins to a null id, which is no record.
		ids.remove(null);
		return ids.size();
	}
	
	/**
	 * allCnt must hold at least two keys whenever rows exist. allCnt[0] receives the count for
	 * status B, and allCnt[1] receives counts for every other status.
	 */
	public static Map<String,Integer> getAssetApplyCount(String[] allCnt,String algoKey, String entityKey, QFilter[] qfilters) {
		
		// Every key is preset to 0, so statuses with no rows still appear in the map.
		Map<String,Integer> result = new HashMap<String,Integer>(allCnt.length);
		// 维护统计数为0
		for (String cnt : allCnt) {
			result.put(cnt, 0);
		}
		
		String selectField = "id,billstatus";
		// Grouping by billstatus and counting gives one row per status with a "count" column.
		// Try-with-resources closes the DataSet.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entityKey, selectField, qfilters, null).groupBy(new String[] { "billstatus" }).count().finish();) {
			for (Row row : dataSet) {
				String status = row.getString("billstatus");
				Integer count = row.getInteger("count");
				if ("B".equals(status)) {
					result.put(allCnt[0], count);
				}else {
					// Each non-B group writes the same key, so a later group's count replaces an
					// earlier one.
					result.put(allCnt[1], count);
				}
			}

		}
		
		return result;
	}
	
	/**
	 * Sums fnumber over the detail rows of this applicant's applications in either of the two
	 * statuses. For example, detail rows of 2 and 3 give 5.
	 */
	public static int findFaAssetApplyByApplyerIdAndBillStatus(Object applyerPkid, BillStatus billStatus, BillStatus temporary) {
		int cnt = 0;
		String sql = "select sum(A.fnumber) fnumber from t_fa_apply_asseet_detail A left join t_fa_asset_apply B on A.fid = B.fid where B.fapplyusername = '"
				+ applyerPkid + "' and B.fbillstatus in ('" + billStatus.toString() + "','" + temporary.toString() + "')";
		DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetApplyByApplyerIdAndBillStatus", DBRoute.of("fa"), sql);
		while (ds.hasNext()) {
			Row row = ds.next();
			// SUM over no rows gives null, which becomes 0. intValue drops any fractional part.
			cnt = row.getBigDecimal("fnumber") == null ? 0 : row.getBigDecimal("fnumber").intValue();
		}
		ds.close();
		return cnt;
	}
	
	/**
	 * Same pattern as the apply sum, but it adds famount of transfer entries whose sender is the
	 * given id and whose biz status is either value.
	 */
	public static int findFaAssetTransferByApplyerIdAndBizStatus(Object applyerPkid, FaAssetTranfer.BizStatusEnum bizStatus, FaAssetTranfer.BizStatusEnum temporary) {
		int cnt = 0;
		String sql = "select sum(A.famount) famount from t_fa_assettransfer_entry A left join t_fa_assettransfer B on A.fid = B.fid where B.fsenderid = '"
				+ applyerPkid + "' and B.fbizstatus in ('" + bizStatus.getValue() + "','" + temporary.getValue() + "')";
		DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetTransferByApplyerIdAndBizStatus", DBRoute.of("fa"), sql);
		while (ds.hasNext()) {
			Row row = ds.next();
			// A null sum, meaning no matching entries, yields 0.
			cnt = row.getBigDecimal("famount") == null ? 0 : row.getBigDecimal("famount").intValue();
		}
		ds.close();
		return cnt;
	}
	
	/**
	 * Adds famount of drawback entries for the given applier in either biz status, using the same
	 * null-to-0 handling.
	 */
	public static int findFaAssetDrawbackByApplyerIdAndBizStatus(Object applyerPkid, FaAssetDrawback.BizStatusEnum bizStatus, FaAssetDrawback.BizStatusEnum temporary) {
		int cnt = 0;
		String sql = "select sum(A.famount) famount from t_fa_assetdrawback_entry A left join t_fa_assetdrawback B on A.fid = B.fid where B.fapplierid = '"
				+ applyerPkid + "' and B.fbizstatus in ('" + bizStatus.getValue() + "','" + temporary.getValue() + "')";
		DataSet ds = DB.queryDataSet("kd.fi.fa.utils.FapUtils.findFaAssetDrawbackByApplyerIdAndBizStatus", DBRoute.of("fa"), sql);
		while (ds.hasNext()) {
			Row row = ds.next();
			cnt = row.getBigDecimal("famount") == null ? 0 : row.getBigDecimal("famount").intValue();
		}
		ds.close();
		return cnt;
	}
	
	/**
	 * Counts repair applications in bill status B for the applier by fetching only their ids and
	 * taking the collection size. A null result counts as 0.
	 */
	public static int countFaAssetRepairingByApplyerIdAndBizStatus(Object applyerId) {
		QFilter qFilter = new QFilter("billstatus", "=", "B");
		qFilter.and("applier", "=", applyerId);
		DynamicObjectCollection result = QueryServiceHelper.query("fa_apply_repair", "id", qFilter.toArray());
		return result == null ? 0 : result.size();
	}
}
