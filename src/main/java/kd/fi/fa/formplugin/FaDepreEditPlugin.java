/*
 * Drives a depreciation dashboard that shows one grid row per asset book with its org,
 * depreciation use, current period and run status, and lets the user start depreciation for the
 * selected rows. afterCreateNewData and the search click turn filters into org and
 * depreciation-use ID sets in the page cache, and refreshPage reads those sets to rebuild the grid
 * from asset book, depreciation and log tables. Starting a run goes through an optional workload
 * confirm into tbldepreMethod, which records each book's grid row and status in the page cache and
 * hands one task per org to a worker thread. Progress-bar ticks call updateDepreProgress, which
 * reads the latest log per book together with failure markers and error messages written by the
 * worker, updates the rows, and drops finished books from the polled set. Page-cache keys are
 * shared by the UI thread and the workers, and the order in which they are written matters.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;
import kd.fi.fa.business.depretask.DailyDepreImpl;
import kd.fi.fa.business.depretask.DepreSplitSum;
import kd.fi.fa.business.depretask.DepreStatusEnum2;
import kd.fi.fa.business.enums.depre.FaOperationOpTypeEnum;
import kd.fi.fa.business.enums.depre.FaOperationStatusEnum;
import kd.fi.fa.business.po.FaOperationLogInsertPo;
import kd.fi.fa.business.utils.FaBillParamUtils;
import kd.fi.fa.business.utils.FaConstants;
import kd.fi.fa.business.utils.FaDisDepreLogUtils;
import kd.fi.fa.business.utils.FaOperationLogUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.ThrowableHelper;
import kd.fi.fa.po.FaFinCardPo;

/**
 * Registers itself for progress ticks, grid hyperlinks and cell clicks, filter-container init,
 * search clicks and filter F7 selection, so one instance handles every event the form raises.
 */
public class FaDepreEditPlugin extends AbstractFormPlugin implements ProgresssListener,
        HyperLinkClickListener, CellClickListener, FilterContainerInitListener, SearchClickListener, BeforeFilterF7SelectListener {
    private static final Log logger = LogFactory.getLog(FaDepreEditPlugin.class);
    private static final String ORG = "org";
    private static final String START_PERIOD = "startperiod";
    private static final String CUR_PERIOD = "curperiod";
    private static final String ENTRYENTITY = "entryentity";
    private static final String STATUS = "status";
    private static final String DEPRE_STATUS = "deprestatus";
    private static final String DEPRE_AMOUNT = "depreamount";
    private static final String ALL_DEPREAMOUNT = "alldepreamount";
    private static final String DEPRE_TIME = "depretime";
    private static final String PROGRESSBARAP = "progressbarap";
    private static final String ASSETBOOKID = "assetbookid";
    private static final String DEPREUSE = "depreuse";
    private static final String AUDITOR = "auditor";
    private static final String AUDITDATE = "auditdate";
    private static final String DISLOGID = "dislogid";
    /**
     * Application-level cache obtained for the key "fa". The worker stores each book's error map
     * here under "<bookId>DailyDepreImpl_cacheKey", updateDepreProgress reads it, and changeStatus
     * removes it before a new run.
     */
    IAppCache cache = AppCache.get("fa");
    /**
     * Query name passed to DB.queryDataSet in checkWorkLoadIsEnterByBookId.
     */
    private static final String ALGO = "kd.fi.fa.formplugin.FaDepreEditPlugin";
    /**
     * Toolbar items hidden in afterCreateNewData. customEvent shows them again after a shortcut
     * event, and cellDoubleClick can show "viewlog" on its own.
     */
    private static final String[] hideBtns = new String[]{"redepre", "viewlog", "bd_ksql_query_function",
            "btn_resplit","btn_resplit_multi","btn_showid","btn_repair"};
    /**
     * One fixed-size pool shared by all instances of this plugin, sized by
     * DailyDepreImpl.THREAD_SIZE. depreciateByThread uses it only when the bill parameter
     * "enableplatformthreadpool" is false.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("kd.fi.fa.formplugin.FaDepreEditPlugin", DailyDepreImpl.THREAD_SIZE);
    /** 通过新计提页面打开的计提合规性校验页面的缓存中的详细数据，用于传值 */
    private static final String CACHE_DEPRE_CHECK = "cacheDepreCheck";
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        IDataModel m = this.getModel();

        if ("tbldepre".equals(key)) {
            // Depreciation does not start directly. The workload check runs first and may defer
            // the start to confirmCallBack.
            tbldepreMethod_wkAlert(m);
        } else if ("btnrefresh".equals(key)) {
            // 刷新当前页面
            refreshPage(true);
        } else if ("depresplitsetup".equals(key)) {
            // 跳转到拆分规则设置列表界面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_depresplitsetup");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("viewlog".equals(key)) {
            // 跳转到查看计提日志列表界面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_disdepre_log");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("bd_ksql_query_function".equals(key)) {
            return;
        }else if ("btn_resplit".equals(key)) {
            reSplit(m);
        }else if ("btn_resplit_multi".equals(key)){
            reSplit4Multi(m);
        }else if("btn_showid".equals(key)){
            // Builds a text with the org, depreciation use, asset book and current period IDs of
            // every selected row, one labelled line each. With no selected row, the message body
            // is empty.
            EntryGrid eg = this.getControl("entryentity");
            int[] rows = eg.getSelectRows();
            DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
            DynamicObject assetBook = null;
            StringBuilder sb = new StringBuilder();
            for (int i : rows) {
                //资产账簿ID
                assetBook = entities.get(i);
                sb.append("org:").append(assetBook.getString("org.name")).append(",ID:").append(assetBook.getLong("org.id")).append(";");
                sb.append("\r\n");
                sb.append("depreuse:").append(assetBook.getString("depreuse.name")).append(",ID:").append(assetBook.getLong("depreuse.id")).append(";");
                sb.append("\r\n");
                sb.append("assetBookId:").append(assetBook.get("assetbookid")).append(";");
                sb.append("\r\n");
                sb.append("period:").append(assetBook.getLong("curperiod.id")).append(";");
                sb.append("\r\n");
            }
            this.getView().showMessage("ID", sb.toString(), MessageTypes.Default);
        } else if ("btn_repair".equals(key)) {
            // 跳转到数据修复页面
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_fetchdepredata");
            parameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(parameter);
        } else if ("dynamicalgorithmcard".equals(key)) {
            // 跳转到动态卡片算法设置界面
            pageForwardParam("fa_card_dynamic", "bos_list", ShowType.MainNewTabPage, this.getView());
        } else if ("billparam".equals(key)) {
            // 跳转到单据参数列表界面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("fa_billparam");
            parameter.setFormId("bos_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("bizcloud", "83bfebc8000002ac");
            parameter.setCustomParam("bizapp", "83bfebc800001aac");
            this.getView().showForm(parameter);
        }
    }

    /**
     * Resplits depreciation for the selected books. Book IDs are stored as strings in the grid and
     * parsed to Long, so selecting two rows of the same book loads it once. Each book is then
     * handed to its own task through executeOnceIncludeRequestContext, and this method returns
     * without waiting for those tasks.
     */
    private void reSplit(IDataModel m) {
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            //资产账簿ID
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] books = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        for (DynamicObject assetBook : books) {
            // 每个账簿异步执行重新分摊
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreId = assetBook.getLong("depreuse_id");
                Long orgId = assetBook.getLong("org_id");
                Long curperiodId = assetBook.getLong("curperiod_id");
                String orgName = assetBook.getString(Fa.dot("org", "name"));
                String depreUseName = assetBook.getString(Fa.dot("depreuse", "name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot("curperiod", "name"));
                // A failure in one book's task is confined to that task and does not stop the
                // other books.
                try {
                    DepreSplitSum depreSplitSum = new DepreSplitSum();
                    depreSplitSum.repairDepreSplit(orgId, depreId, curperiodId);
                } catch (Exception e) {
                    logger.error("重新分摊", e);
                    // The params text records the numeric IDs, while the readable names go into
                    // their own fields of the log record.
                    String params = "FaDepreEditPlugin.reSplit -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaDepreEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgId, depreId, curperiodId);
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName,depreUseName,assetBookName,periodName,0,"fa_fetchdepredata",
                            params, FaOperationOpTypeEnum.RESPLIT);
                    // The failure is logged with status FAILED and type RESPLIT against the
                    // "fa_fetchdepredata" form, and the full stack trace is attached as the log
                    // detail.
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));
                    // Writes the "<pk>failed" page-cache marker with value "true". It does not add
                    // the book to "idcollection", so updateDepreProgress sees the marker only if
                    // the book is also being polled.
                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }
            });
        }
    }

    /**
     * Same flow as reSplit, except that each task calls repairDepreSplit4Multi and the logged
     * params start with "FaDepreEditPlugin.reSplit4Multi".
     */
    private void reSplit4Multi(IDataModel m) {
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            //资产账簿ID
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] books = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        for (DynamicObject assetBook : books) {
            // 每个账簿异步执行重新分摊
            ThreadPools.executeOnceIncludeRequestContext("FA_RESPLIT_THREAD", () -> {
                Long depreId = assetBook.getLong("depreuse_id");
                Long orgId = assetBook.getLong("org_id");
                Long curperiodId = assetBook.getLong("curperiod_id");
                String orgName = assetBook.getString(Fa.dot("org", "name"));
                String depreUseName = assetBook.getString(Fa.dot("depreuse", "name"));
                String assetBookName = assetBook.getString("name");
                String periodName = assetBook.getString(Fa.dot("curperiod", "name"));
                try {
                    DepreSplitSum depreSplitSum = new DepreSplitSum();
                    depreSplitSum.repairDepreSplit4Multi(orgId, depreId, curperiodId);
                } catch (Exception e) {
                    logger.error("重新分摊", e);
                    String params = "FaDepreEditPlugin.reSplit4Multi -> " + String.format(ResManager.loadKDString("组织: %1$s, 折旧用途：%2$s, 期间：%3$s", "FaDepreEditPlugin_0", "fi-fa-formplugin", new Object[0]), orgId, depreId, curperiodId);
                    FaOperationLogInsertPo insertPo = new FaOperationLogInsertPo(orgName,depreUseName,assetBookName,periodName,0,"fa_fetchdepredata",
                            params, FaOperationOpTypeEnum.RESPLIT);
                    FaOperationLogUtils.insertOperationLog(insertPo, FaOperationStatusEnum.FAILED, ThrowableHelper.toString(e));
                    dealCommonException(assetBook, assetBook.getPkValue(), e, "true");
                }
            });
        }
    }

    /**
     * Runs checkWorkLoadIsEnterByBookId for every selected book. If any book has cards without
     * workload, the user is asked to confirm and the run continues in confirmCallBack. Otherwise
     * depreciation starts at once. Example: books of orgs X and Y both fail the check, so the
     * message lists "X、Y".
     */
    private void tbldepreMethod_wkAlert(IDataModel m) {
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            //资产账簿ID
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
        }
        DynamicObject[] loads = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        //检查结果
        Set<DynamicObject> noEnterWkSet = new HashSet<>();
        StringBuilder noEnterWkOrgNames = new StringBuilder();
        for (DynamicObject assetbook : loads) {
            Set<String> checkResult = this.checkWorkLoadIsEnterByBookId(assetbook);
            if(checkResult.size()>0) {
                noEnterWkSet.add(assetbook);
                // Each failing book appends its org name followed by "、". Two failing books of the
                // same org therefore show that name twice.
                noEnterWkOrgNames.append(assetbook.getString("org.name")).append("、");
            }
        }
        if(noEnterWkSet.size()>0) {
            // Drops the trailing "、" separator. This is safe here because a non-empty set means at
            // least one name was appended.
            noEnterWkOrgNames.delete(noEnterWkOrgNames.length()-1, noEnterWkOrgNames.length());
            this.getView().showConfirm(
                    String.format(ResManager.loadKDString("核算组织“%s”，本期存在没有维护工作量的卡片，请确定是否继续计提。", "FaDepreEditPlugin_1", "fi-fa-formplugin", new Object[0]),
                            noEnterWkOrgNames.toString())
                    , MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmWorkLoad",this));
        } else {
            tbldepreMethod(m);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String resultName = messageBoxClosedEvent.getResult().name();
        if (resultName.equals(MessageBoxResult.Yes.name()) || resultName.equals(MessageBoxResult.OK.name())) {
            IDataModel m = this.getModel();
            tbldepreMethod(m);
        }
    }
    /**
     * Starts a run for the selected rows. It starts the progress bar, maps each book ID to its
     * grid row index, resets each book's row and marks it "B", then submits one background task
     * per org. Example: books 11 and 12 in org 1 and book 13 in org 2 give two tasks, one
     * operation call with two primary keys and one with a single key.
     */
    private void tbldepreMethod(IDataModel m) {
        ProgressBar pro = this.getControl(PROGRESSBARAP);
        pro.start();
        EntryGrid eg = this.getControl("entryentity");
        int[] rows = eg.getSelectRows();
        DynamicObjectCollection entities = m.getEntryEntity(ENTRYENTITY);
        Set<Object> set = new HashSet<>(rows.length);
        for (int i : rows) {
            //资产账簿ID
            String assetBookIdStr = (String) entities.get(i).get(ASSETBOOKID);
            set.add(Long.parseLong(assetBookIdStr));
            // The book ID is cached against its grid row index here, before changeStatus runs,
            // because changeStatus and updateDepreProgress both look the row up with Integer.parseInt on this
            // entry and would fail on a missing value.
            this.getPageCache().put(entities.get(i).getString(ASSETBOOKID), i + "");
        }
        DynamicObject[] loads = BusinessDataServiceHelper.load(set.toArray(), EntityMetadataCache.getDataEntityType("fa_assetbook"));
        Set<DynamicObject> canDepres = Arrays.stream(loads).collect(Collectors.toSet());
        // 按组织分组待计提的账簿，并将状态置为折旧中
        Map<String, Set<DynamicObject>> org2DepreBookMap = new HashMap<>(canDepres.size());
        for (DynamicObject load : canDepres) {
            String orgId = load.getString("org.id");
            Set<DynamicObject> depreBookList = org2DepreBookMap.get(orgId);
            if (depreBookList == null) {
                depreBookList = new HashSet<>(3);
                org2DepreBookMap.put(orgId,depreBookList);
            }
            depreBookList.add(load);
            // Status reset and polling registration happen before any task is submitted.
            // changeStatus clears the failure marker and the cached error, so doing this
            // afterwards could wipe the result of a task that fails quickly.
            changeStatus((Long) load.getPkValue(), "B", m);

        }
        // Each group runs on its own thread, so orgs depreciate in parallel and this method
        // returns while they are still running. Results appear only through progress polling.
        for (Set<DynamicObject> depreBooks : org2DepreBookMap.values()) {
            depreciateByThread(depreBooks);
        }
        this.getPageCache().put("end", "true");
    }

    /**
     * Returns the numbers of cards that use a workload-type depreciation method for the book's org
     * and depreciation use but have no fa_workload record for the book's current period. The
     * result is an empty set when no such card exists, and a non-empty result is also logged.
     */
    private Set<String> checkWorkLoadIsEnterByBookId(DynamicObject bookObj) {
        long bookOrgId = bookObj.getLong("org_id");
        long bookDepreuseId = bookObj.getLong("depreuse_id");
        long bookCurperiodId = bookObj.getLong("curperiod_id");
        // 查询需要维护工作量的计提方法id集合
        QFilter[]   depreMethodFilters = new QFilter[]{new QFilter("type", "=", "5")};
        // Methods are filtered by type "5" when read from the cache, and the loop checks the type
        // again before collecting their IDs.
        Map<Object, DynamicObject> depremethodCacheMap = BusinessDataServiceHelper.loadFromCache("fa_depremethod",depreMethodFilters);
        Set<Long> depremethodId_isWorkLoadSet = new HashSet<>();
        for(DynamicObject  depremethod : depremethodCacheMap.values()){
            String type = depremethod.getString("type");
            if (type.equals("5")){
                depremethodId_isWorkLoadSet.add((Long)(depremethod.getPkValue()));
            }
        }
        // 计提方法是按照工作量计提方法的卡片
        Map<String, FaFinCardPo> number_FinCardPoMap = new HashMap<>();
        List<Long> realcardIdList = new ArrayList<>();
        // Selects cards with status "C" for the book's org and use whose end period is after the
        // current period. A card qualifies if its business period is earlier, or the same with
        // fisneeddepre '1'. It must also be uncleared (clear period 0) or cleared in the current
        // period. The parameter array fills the seven placeholders in this order.
        String sql="SELECT " +
                "fid id,frealcardid realcardid, fnumber number ,fdepremethodid depremethodId " +
                "FROM T_FA_CARD_FIN " +
                "WHERE fbillstatus=? " +
                "and forg = ? " +
                "and fdepreuseid=? " +
                "and fendperiodid > ? " +
                "and (fbizperiodid < ? or (fbizperiodid = ? and fisneeddepre='1')) " +
                "and (fclearperiodid = 0 or fclearperiodid = ?)";
        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.of("fa"), sql, new Object[]{"C", bookOrgId, bookObj.get("depreuse.id"), bookCurperiodId, bookCurperiodId, bookCurperiodId, bookCurperiodId})) {
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long depremethodId = row.getLong("depremethodId");
                //条件二：卡片计提方法是需要维护工作量的
                if(depremethodId_isWorkLoadSet.contains(depremethodId)){
                    FaFinCardPo faFinCardPo = new FaFinCardPo();
                    faFinCardPo.setRealcardId(row.getLong("realcardid"));
                    faFinCardPo.setDepremethodId(row.getLong("depremethodId"));
                    faFinCardPo.setNumber(row.getString("number"));
                    // Cards are keyed by number, so two rows with the same number keep only the
                    // last one, while realcardIdList can hold repeats. Repeats are harmless in the
                    // "in" filter.
                    number_FinCardPoMap.put(row.getString("number"), faFinCardPo);
                    realcardIdList.add(row.getLong("realcardid"));
                }
            }
        }
        //返回没有工作量的卡片number集合
        Set<String> noEnterWkNumberSet = new HashSet<>(100);
        // Returning here avoids building an "in" filter over an empty array when no card uses a
        // workload method.
        if(realcardIdList.size()==0){
            return noEnterWkNumberSet;
        }

        //获取工作量
        QFilter[]   filters =  new QFilter[] {
                new QFilter("period", "=", bookCurperiodId),
                new QFilter("org", "=", bookOrgId),
                new QFilter("depreuse", "=", bookDepreuseId),
                new QFilter("realcard", "in", realcardIdList.toArray(new Long[0]))
        };
        // Workload records are filtered to the current period, org, use and the collected real
        // cards.
        Map<Object, DynamicObject> fa_workload_dbmap = BusinessDataServiceHelper.loadFromCache("fa_workload", filters);

        //realcardid_periodid与工作量map
        Map<String,DynamicObject> realcardIdPeriodId_wk_map = new HashMap<>(fa_workload_dbmap.size());
        for (DynamicObject workload : fa_workload_dbmap.values()){
            Long realCardId = workload.getLong("realcard.id");
            Long periodId = workload.getLong("period.id");
            // Key format is "<realCardId>_<periodId>", for example card 1001 in period 7 gives
            // "1001_7". Because of the period filter, every key ends with the current period ID.
            StringBuilder sb = new StringBuilder(realCardId.toString());
            String key = sb.append("_").append(periodId.toString()).toString();
            realcardIdPeriodId_wk_map.put(key, workload);
        }
        //检查逻辑：卡片中需要计提，但是对应的工作量没有维护的
        for(FaFinCardPo faFinCardPo : number_FinCardPoMap.values()){
            Long realCardId = faFinCardPo.getRealcardId();
            StringBuilder sb = new StringBuilder(realCardId.toString());
            String key = sb.append("_").append(bookCurperiodId).toString();
            DynamicObject workload = realcardIdPeriodId_wk_map.get(key);
            if(workload==null){
                noEnterWkNumberSet.add(faFinCardPo.getNumber());
            }
        }
        if(noEnterWkNumberSet.size()>0){
            logger.info(String.format("bookOrgId:%s,bookDepreuseId:%s,bookCurperiodId:%s有如下卡片没有录入工作量:%s",bookOrgId,bookDepreuseId,bookCurperiodId,noEnterWkNumberSet.toString()));
        }
        return noEnterWkNumberSet;
    }
    @Override
    public void registerListener(EventObject e) {
        // Wires toolbar items, the tbldepre click, progress-bar ticks, grid hyperlink and cell
        // clicks, and the filter search button. Without the progress listener the rows would never
        // be updated after a run starts.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("tbldepre");
        ProgressBar pro = this.getControl(PROGRESSBARAP);
        pro.addProgressListener(this);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        entryGrid.addCellClickListener(this);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addSearchClickListener(this);
    }

    /**
     * Registers the book in the page cache set "idcollection" that updateDepreProgress polls. It also clears
     * any earlier failure marker and any cached error message, so the result of a previous run is
     * not shown again. The book's row must already be cached under its ID, as tbldepreMethod does.
     */
    private void changeStatus(Long bookId, String status, IDataModel m) {
        // "idcollection" is a JSON set in the page cache. It is read, the book is added, and it is
        // written back, so books from earlier runs still being polled stay in it.
        Set<Long> set;
        if (this.getPageCache().get("idcollection") == null) {
            set = new HashSet<>();
            set.add(bookId);
        } else {
            set = SerializationUtils.fromJsonString(this.getPageCache().get("idcollection"), Set.class);
            set.add(bookId);
        }
        this.getPageCache().put("idcollection", SerializationUtils.toJsonString(set));
        cache.remove(bookId + "DailyDepreImpl_cacheKey");
        this.getPageCache().put(bookId + "failed", null);
        // Sets the row's status to the given code and blanks the amount, count and time columns.
        // The row index comes from the page-cache entry keyed by the book ID.
        m.setValue(DEPRE_STATUS, status, Integer.parseInt(this.getPageCache().get(bookId.toString())));
        m.setValue(DEPRE_AMOUNT, "", Integer.parseInt(this.getPageCache().get(bookId.toString())));
        m.setValue(ALL_DEPREAMOUNT, "", Integer.parseInt(this.getPageCache().get(bookId.toString())));
        m.setValue(DEPRE_TIME, "", Integer.parseInt(this.getPageCache().get(bookId.toString())));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Boolean flag = false;
        FilterScheme scheme = null;
        try {
            scheme = FilterServiceHelper.getDefaultScheme("fa_new_depre");
        } catch (Throwable ignored) {
        }
        if (scheme != null) {
            QFilter filter = FilterServiceHelper.getQFilterByFilterScheme(scheme, "fa_new_depre", null);
            if (filter != null) {
                // Scheme properties point into the grid entry, but the query runs on fa_assetbook,
                // so the prefix is stripped from the top filter and from every nested filter.
                List<QFilter.QFilterNest> nests =  filter.getNests(true);
                String pre_property = filter.getProperty();
                if (pre_property.contains("entryentity.")) {
                    // Keeps the text after the first dot, for example "entryentity.org.id" becomes
                    // "org.id".
                    filter.__setProperty(pre_property.substring(pre_property.indexOf(".")+1));
                }
                for (QFilter.QFilterNest nest:nests) {
                    String property = nest.getFilter().getProperty();
                    if (property.contains("entryentity.")) {
                        nest.getFilter().__setProperty(property.substring(property.indexOf(".")+1));
                    }
                    // Compares the property read before the rename. A nested filter on exactly
                    // "entryentity" has no field left to address after stripping, so it is
                    // removed.
                    if (property.equals("entryentity")) {
                        nest.remove();
                    }
                }
                logger.info("过滤条件为：{}", filter);
                Set<Object> orgSet = new HashSet<>();
                Set<Object> depreuseSet = new HashSet<>();
                // A true result means no book matched. setOrgAndDepreuse has then already emptied
                // the grid, so the refresh below is skipped. The sets are still cached, although
                // empty.
                flag = setOrgAndDepreuse(filter.toArray(), orgSet, depreuseSet);
                getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
                getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
            }
        }
        if (!flag) {
            refreshPage(true);
        }
        setShortCuts();
        // Buttons start hidden. "billparam" is hidden separately because its own shortcut reveals
        // it apart from hideBtns.
        this.getView().setVisible(false, hideBtns);
        this.getView().setVisible(false, "billparam");
    }
    /**
     * Sends a "setShortCuts" action to the client declaring two keyUp shortcuts. The client
     * reports a pressed shortcut back as the custom event "shortCuts", handled in customEvent.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);

        JSONObject item4Param = new JSONObject();
        item4Param.put("type", "keyUp");
        item4Param.put("shortCuts", "shift+p");
        arrayItem.add(item4Param);

        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // The event name is compared ignoring case, but the key arguments are compared as exact
        // strings. One value reveals every button in hideBtns and the other reveals only
        // "billparam". Any other value does nothing.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, hideBtns);
            } else if ("[16,80]".equals(key)) {
                this.getView().setVisible(true, "billparam");
            }
        }
    }

    /**
     * Reads a JSON set from the page cache and turns every element into a Long through its string
     * form, skipping elements whose string is empty. Elements can be stored as text or as numbers,
     * so both end up as Long; for example ["101", 102] gives {101, 102}. A missing key yields an
     * immutable empty set.
     */
    private Set<Long> getSet(String flag) {
        if (this.getPageCache().get(flag) != null) {
            Set<Object> set = SerializationUtils.fromJsonString(this.getPageCache().get(flag), Set.class);
            Set<Long> ids = new HashSet<>(set.size());
            for (Object id : set) {
                if (StringUtils.isNotEmpty(String.valueOf(id))) {
                    ids.add(Long.parseLong(String.valueOf(id)));
                }
            }
            return ids;
        }
        return Collections.emptySet();
    }

    /**
     * Rebuilds the grid. It first collects the latest audited depreciation record per book and
     * period. It then reads each book's latest manual log from the new page, limited by permitted
     * orgs, the cached org set and the cached use set. Finally it fetches failure results in one
     * batch and fills every row in a single batch insert.
     */
    private void refreshPage(boolean isManualRefresh) {
        long startTime = System.currentTimeMillis();

        Set<Long> orgSet = getSet("orgSet");
        Set<Long> depreuseSet = getSet("depreuseSet");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, b.fdeprestatus, b.fauditdate, b.fauditorid from t_fa_assetbook a left join t_fa_depre b on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid");

        String conjunction = "";
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10",
                getView().getFormShowParameter().getAppId(), "fa_new_depre", "/KT7BBQL51C7");
        List<Long> orgIds = null;
        // orgIds stays null when the user has permission on all orgs, which means permissions add
        // no org restriction to the query.
        if (!permOrgs.hasAllOrgPerm()) {
            orgIds = permOrgs.getHasPermOrgs();
        }

        SqlBuilder sql2 = new SqlBuilder();
        // Only depreciation records with a non-zero auditor join. Books without one still return a
        // row, with null status fields.
        sql2.append("select a.fid, a.fcurrentperiodid, b.fdeprestatus, b.fcreatetime, b.fcreatorid from t_fa_assetbook a left join t_fa_depre b "
                + "on a.fid = b.fassetbookid and a.fdepreuse = b.fdepreuseid and a.fcurrentperiodid = b.fperiodid and b.fauditorid != 0");

        Map<String, Object[]> bookIdPeriodId2DepreInfo = new HashMap<>(128);
        // Keeps one entry per "<bookId>_<periodId>". A later row replaces the entry only if its
        // create time is non-null and later than the stored one, or the stored one is null.
        // Example: T1 then T2 after T1 keeps T2.
        try (DataSet finDS = DB.queryDataSet("queryFaDepre", FaConstants.faDBRoute, sql2)) {
            for (Row row : finDS) {
                Long bookId = row.getLong("fid");
                Long periodId = row.getLong("fcurrentperiodid");
                String bookIdPeriodId = bookId + "_" + periodId;
                Object[] depreInfoArr = bookIdPeriodId2DepreInfo.get(bookIdPeriodId);
                if (depreInfoArr == null) {
                    depreInfoArr = new Object[3];
                    depreInfoArr[0] = row.get("fdeprestatus");
                    depreInfoArr[1] = row.getDate("fcreatetime");
                    depreInfoArr[2] = row.getLong("fcreatorid");
                    bookIdPeriodId2DepreInfo.put(bookIdPeriodId, depreInfoArr);
                    continue;
                }
                Date depreVoCreateDate = (Date) depreInfoArr[1];
                Date auditDate = row.getDate("fcreatetime");
                if (auditDate != null && (depreVoCreateDate == null || depreVoCreateDate.before(auditDate))) {
                    depreInfoArr = new Object[3];
                    depreInfoArr[0] = row.get("fdeprestatus");
                    depreInfoArr[1] = row.getDate("fcreatetime");
                    depreInfoArr[2] = row.getLong("fcreatorid");
                    bookIdPeriodId2DepreInfo.put(bookIdPeriodId, depreInfoArr);
                }
            }
        }

        SqlBuilder sql3 = new SqlBuilder();
        // The join keeps only logs marked manual, coming from "fa_new_depre" and flagged new, for
        // the book's current period. The book row survives even when no log matches.
        sql3.append("select a.fid, a.forgid, a.fdepreuse, a.fenableperiodid, a.fcurrentperiodid, b.fstatus, b.fcreatetime, b.fcreatorid, b.fid logId from t_fa_assetbook a left join t_fa_disdepre_log b "
                + "on a.fid = b.fassetbookid and a.fcurrentperiodid = b.fperiodid and b.fismanual = '1' and b.ffromentityname = 'fa_new_depre' and fisnew = '1'");
        if (orgIds != null) {
            // Permitted orgs are intersected with the filter's orgs. Example: permitted {1,2,3}
            // and filter {2,5} gives {2}. An empty result, whether from the intersection or from
            // no permitted org at all, clears the grid and sets the count to 0.
            if (!orgSet.isEmpty()) {
                orgIds.retainAll(orgSet);
            }
            if (orgIds.isEmpty()) {
                AbstractFormDataModel m = ((AbstractFormDataModel) getModel());
                m.setValue("depreusecount", 0);
                m.deleteEntryData(ENTRYENTITY);
                this.getView().updateView(ENTRYENTITY);
                return;
            }
            sql3.appendIn(" where a.forgid", orgIds.toArray());
        } else if (!orgSet.isEmpty()) {
            sql3.appendIn(" where a.forgid", orgSet.toArray());
        }
        if (!depreuseSet.isEmpty()) {
            // Chooses "and" or "where" depending on whether an org condition was already appended.
            // With only a use filter, the clause starts with "where".
            if (sql3.toString().contains("where")) {
                conjunction = " and ";
            } else {
                conjunction = " where ";
            }
            sql3.appendIn(conjunction + " a.fdepreuse", depreuseSet.toArray());
        }
        sql3.append(" order by b.fcreatetime desc");

        DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"), sql3);
        // An empty result clears the grid the same way as an empty org intersection. The dataset
        // is closed by hand on this path and after the loop below.
        if (dataSet.isEmpty()) {
            dataSet.close();
            AbstractFormDataModel m = ((AbstractFormDataModel) getModel());
            m.setValue("depreusecount", 0);
            m.deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            return;
        }
        Map<Long, DepreVo> assetBookToRow = new HashMap<>();
        // One DepreVo per book. The first row is kept unless a later row has a non-null create
        // time newer than the stored one, so rows without a log never replace a row that has one.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long assetBookId = row.getLong("fid");
            DepreVo depreVo = assetBookToRow.get(assetBookId);
            if (depreVo == null) {
                assetBookToRow.put(assetBookId, rowToDepreVo(row, bookIdPeriodId2DepreInfo));
                continue;
            }
            Date depreVoCreateDate = depreVo.getCreateDate();
            Date createDate = row.getDate("fcreatetime");
            if (createDate != null && (depreVoCreateDate == null || depreVoCreateDate.before(createDate))) {
                assetBookToRow.put(assetBookId, rowToDepreVo(row, bookIdPeriodId2DepreInfo));
            }
        }
        dataSet.close();

        // Only failed books are grouped by period, so the batch log query fetches the "result"
        // field just for them.
        Map<Long, Set<Long>> periodIdBookIdsMap4Failed = new HashMap<>(16);
        for (Map.Entry<Long, DepreVo> entry : assetBookToRow.entrySet()) {
            DepreVo depreVo = entry.getValue();
            String depreStatus = depreVo.getDepreStatus();
            if (!DepreStatusEnum2.FAI.getValue().equals(depreStatus)) {
                continue;
            }
            Long bookId = depreVo.getAssetBookId();
            Long periodId = depreVo.getCurPeriodId();
            Set<Long> bookIds = periodIdBookIdsMap4Failed.get(periodId);
            if (bookIds == null) {
                bookIds = new HashSet<>();
                periodIdBookIdsMap4Failed.put(periodId, bookIds);
            }
            bookIds.add(bookId);
        }

        Map<Long, DynamicObject> assetBookDisLogMap4Failed = FaDisDepreLogUtils.queryLatestDepreLog4Batch(periodIdBookIdsMap4Failed, "result");
        AbstractFormDataModel m = ((AbstractFormDataModel) getModel());
        // The count is the number of distinct books, and the rows follow HashMap iteration order,
        // not the SQL ordering.
        m.setValue("depreusecount", assetBookToRow.size());
        m.deleteEntryData(ENTRYENTITY);
        // beginInit and endInit wrap the batch row creation so the values are written as initial
        // data, and updateView then pushes the grid to the client.
        m.beginInit();
        int row = 0;
        TableValueSetter tvs = new TableValueSetter();
        for (Map.Entry<Long, DepreVo> entry : assetBookToRow.entrySet()) {
            DepreVo depreVo = entry.getValue();
            Object bookId = depreVo.getAssetBookId();
            Long disDepreLogId = depreVo.getDisDepreLogId();

            tvs.set(DISLOGID, disDepreLogId, row);
            tvs.set("org", depreVo.getOrgId(), row);
            tvs.set(START_PERIOD, depreVo.getStartPeriodId(), row);
            tvs.set(CUR_PERIOD, depreVo.getCurPeriodId(), row);
            Date createDate = depreVo.getCreateDate();
            String depreStatus = depreVo.getDepreStatus();
            if (depreStatus == null) {
                // A book with neither a log status nor an audited record shows as "A".
                depreStatus = "A";
            }
            tvs.set(DEPRE_STATUS, depreStatus, row);
            String depreAmountView = "";
            // The amount column holds text, not a number. "A" and "B" stay blank and "C" shows the
            // report-link label. "D" shows the latest log's result, or stays blank if none was
            // found, and the re-depreciation status shows its own label. showView compares against
            // these same labels.
            if (depreStatus.equals("A") || depreStatus.equals("B")) {
                depreAmountView = "";
            } else if (depreStatus.equals("C")) {
                depreAmountView = ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]);
            } else if (depreStatus.equals("D")) {
                DynamicObject newDisDepreLog = assetBookDisLogMap4Failed.get(bookId);
                if (newDisDepreLog != null) {
                    depreAmountView = newDisDepreLog.getString("result");
                }
            } else if (DepreStatusEnum2.NEED_RE_DEPRE.getValue().equals(depreStatus)) {
                depreAmountView = ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]);
            }
            tvs.set(DEPRE_AMOUNT, depreAmountView, row);
            tvs.set(ASSETBOOKID, bookId, row);
            tvs.set(DEPREUSE, depreVo.getDepreUseId(), row);
            tvs.set(AUDITDATE, createDate, row);
            tvs.set(AUDITOR, depreVo.getCreatorId(), row);
            row++;
        }
        m.batchCreateNewEntryRow(ENTRYENTITY, tvs);
        m.endInit();
        this.getView().updateView(ENTRYENTITY);
        logger.info("refreshPage cost [{}] ms", System.currentTimeMillis() - startTime);
    }

    private Map<Long, String> getOrgIdAndNames() {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", this.getView().getFormShowParameter().getAppId(), "fa_new_depre", "/KT7BBQL51C7");
        Map<Long, String> idAndNames = new HashMap<>();
        DynamicObject[] assetBooks = null;
        if (!permOrgs.hasAllOrgPerm()) {
            List<Long> orgIds = permOrgs.getHasPermOrgs();
            if (orgIds.isEmpty()) {
                return idAndNames;
            }
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", new QFilter[]{new QFilter("org", "in", orgIds)});
        } else {
            assetBooks = BusinessDataServiceHelper.load("fa_assetbook", "org.id, org.name", null);
        }
        if (assetBooks == null) {
            return idAndNames;
        }
        for (DynamicObject assetBook : assetBooks) {
            idAndNames.put(assetBook.getLong("org.id"), assetBook.getString("org.name"));
        }
        return idAndNames;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        int selectRow = e.getRowIndex();
        String depreamountDeal = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getString(DEPRE_AMOUNT);
        Long curperiodId = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(CUR_PERIOD).getLong("id");
        Long orgId = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(ORG).getLong("id");
        Long depreuseId = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(DEPREUSE).getLong("id");
        Long periodTypeId = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getDynamicObject(CUR_PERIOD).getDynamicObject("periodtype").getLong("id");
        Object assetbookid = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).get(ASSETBOOKID);
        Long disDepreLog = getModel().getEntryRowEntity(ENTRYENTITY, selectRow).getLong(DISLOGID);
        showView(assetbookid, depreamountDeal, curperiodId, orgId, depreuseId, periodTypeId, disDepreLog);
    }

    private void showView(Object assetbookid,
                          String depreamountDeal, Long curperiodId, Long orgId, Long depreuseId, Long periodTypeId,
                          Long disDepreLogId) {
        if (depreamountDeal.equals(ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]))) {
            FilterInfo filter = new FilterInfo();
            filter.addFilterItem("q_org", orgId);
            filter.addFilterItem("depreuse", depreuseId);
            filter.addFilterItem("period_start", curperiodId);
            filter.addFilterItem("period_end", curperiodId);
            filter.addFilterItem("periodtype", periodTypeId);
            filter.addFilterItem("card_range", "select_1");
            ReportQueryParam queryParam = new ReportQueryParam();
            queryParam.setFilter(filter);
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("fa_rpt_depreciation");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setQueryParam(queryParam);
            parameter.setCustomParam("q_org", orgId);
            parameter.setCustomParam("depreuse", depreuseId);
            parameter.setCustomParam("fromDepreEditPage", true);
            this.getView().showForm(parameter);
        } else if (depreamountDeal.equals(ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]))) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("fa_depre_validate_deal");
            HashMap<String, Object> map = new HashMap<>();
            map.put("asssetbookId", assetbookid);
            map.put("curperiodId", curperiodId);
            map.put("ordId", orgId);
            map.put("depreuseId", depreuseId);
            // The compliance check details saved with the log in "result_tag" are loaded by the
            // row's log ID and passed on as a JSON string under CACHE_DEPRE_CHECK.
            DynamicObject disLogObj = QueryServiceHelper.queryOne("fa_disdepre_log","result_tag",
                    new QFilter[]{new QFilter("id", "=", disDepreLogId)});
            // 读取计提日志中保存的合规性检查信息
            String curBookDepreCheckStr = disLogObj.getString("result_tag");
            // 转化为Map数据
            Map<String,Object[]> cacheDepreCheckMap = (Map<String,Object[]>) SerializationUtils.fromJsonString(curBookDepreCheckStr,Map.class);
            // A null or empty map aborts with a business exception instead of opening an empty
            // dialog.
            if(StringUtils.isBlank(cacheDepreCheckMap)||CollectionUtils.isEmpty(cacheDepreCheckMap)){
                throw new KDBizException(ResManager.loadKDString("计提查看跳转传递参数为空。",
                        "FaDepreEditPlugin_4", "fi-fa-formplugin", new Object[0]));
            }
            // 存入传参数据中
            try {
                map.put(CACHE_DEPRE_CHECK,JSONUtils.toString(cacheDepreCheckMap));
            } catch (IOException e){
                throw new KDBizException(e.getMessage());
            }
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            // The dialog closes into closedCallBack under the ID "viewdeprevalidate".
            parameter.setCloseCallBack(new CloseCallBack(this, "viewdeprevalidate"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object depreAgain = e.getReturnData();
        // Concatenation turns a null return into "null", so closing without data takes the else
        // branch. An empty or null map only refreshes.
        if ("depreAgain".equals(depreAgain + "")) {
            IDataModel m = this.getModel();
            tbldepreMethod(m);
        } else {
            Map<String, String> resultMap = (Map<String, String>) depreAgain;
            if (!CollectionUtils.isEmpty(resultMap)) {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setFormId("bos_list");
                String filter = resultMap.get("filter");
                parameter.setCustomParam("filter", resultMap.get("filter"));
                parameter.setBillFormId(resultMap.get("pageId"));
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getListFilterParameter().getQFilters().add(QFilter.fromSerializedString(filter + ""));
                getView().showForm(parameter);
            }
            refreshPage(true);
        }
    }

    /**
     * Reads the bill parameter "enableplatformthreadpool" with no org or other scope. True submits
     * the task to the platform ThreadService as FA_DEPRE_EDIT, and false uses this class's fixed
     * pool. Either way, the call returns immediately.
     */
    private void depreciateByThread(Set<DynamicObject> assetBookSet) {
        boolean enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(null, null, null, "enableplatformthreadpool");
        if (enablePlatformThreadPool) {
            ThreadService.execute(() -> depreciate(assetBookSet), TaskType.FA_DEPRE_EDIT);
        } else {
            THREAD_POOL.execute(() -> depreciate(assetBookSet));
        }
    }

    /**
     * Runs on a worker thread. Any exception, including the KDBizException built from the
     * operation's error messages, is caught here. Every book in the group is then marked failed in
     * the page cache, and the message is stored in the application cache where updateDepreProgress reads it.
     */
    private void depreciate(Set<DynamicObject> assetBookSet) {
        try {
            OperateOption operateOption = OperateOption.create();
            // The variable "fromFaDepreEditPlugin" is set to "true" so the operation can tell that
            // it was started from this page.
            operateOption.setVariableValue("fromFaDepreEditPlugin", true + "");
            OperationResult executeOperate = OperationServiceHelper.executeOperate("fadepreciate", "fa_assetbook",
                    assetBookSet.stream().map(DataEntityBase::getPkValue).toArray(), operateOption);
            if (!executeOperate.isSuccess()) {
                // Error messages are joined with a trailing comma, for example "a" and "b" give
                // "a,b,", and the text becomes the thrown exception's message.
                StringBuilder sb = new StringBuilder();
                for (OperateErrorInfo errorInfo : executeOperate.getAllErrorInfo()) {
                    sb.append(errorInfo.getMessage()).append(",");
                }
                throw new KDBizException(sb.toString());
            }
        } catch (Exception e) {
            logger.error("折旧", e);
            // The failure marker is written before the error message, which is the order
            // updateDepreProgress relies on when it keeps polling until the message appears.
            dealCommonException(assetBookSet, e, "true");
            Map<String, String> map = new HashMap<>();
            map.put("errMsg", e.getMessage());
            for (DynamicObject assetBook : assetBookSet) {
                Object assetBookId = assetBook.getPkValue();
                // The same map instance is stored for every book in the group, so all of them show
                // the same message.
                cache.put(assetBookId + "DailyDepreImpl_cacheKey", map);
            }
        }
    }

    /**
     * 在页面缓存中标记账簿处理失败
     */
    private void dealCommonException(Set<DynamicObject> assetBookSet, Exception e, String type) {
        // Marks each book in the group with the given value. The exception is not used here, and
        // callers pass "true".
        for (DynamicObject assetBook : assetBookSet) {
            Object pkValue = assetBook.getPkValue();
            dealCommonException(assetBook, pkValue, e, type);
        }
    }

    /**
     * 在页面缓存中标记账簿处理失败
     */
    private void dealCommonException(DynamicObject assetBook, Object pkValue, Exception e, String type) {
        // The key is "<pk>failed". updateDepreProgress treats the value "true" as final failure. changeStatus
        // resets it to null for a new run.
        String failKey = pkValue + "failed";
        this.getPageCache().put(failKey, type);
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // The bar is always reported at 60. Real progress is shown per row through updateDepreProgress.
        int value = 60;
        // Each tick first polls the run state and updates the grid rows, then reports the fixed
        // value.
        updateDepreProgress();
        evt.setProgress(value);
    }

    /**
     * Each tick advances the run state of every polled book. Books are grouped by current period
     * for one batch log query. Each row is then updated from the failure marker or the log status.
     * Books that reach a final state are removed, and the rest are written back to "idcollection"
     * for the next tick.
     */
    private void updateDepreProgress() {
        String idcollection = this.getPageCache().get("idcollection");
        // Without any polled book (nothing was selected) there is nothing to wait for.
        if (idcollection == null) {
            ProgressBar pro = this.getControl(PROGRESSBARAP);
            pro.stop();
            return;
        }
        Set<Long> bookids = SerializationUtils.fromJsonString(idcollection, Set.class);
        // An empty set stops the bar but does not return. The loops then run over nothing and
        // write the empty set back.
        if (bookids.isEmpty()) {
            ProgressBar pro = this.getControl(PROGRESSBARAP);
            pro.stop();
        }

        Map<Long, Set<Long>> periodIdBookIdsMap = new HashMap<>(bookids.size());
        IDataModel model = this.getModel();
        for (Long bookId : bookids) {
            // Grouping example: books 11 and 12 in period 7 and book 13 in period 8 give
            // {7:{11,12}, 8:{13}}.
            int row = Integer.parseInt(this.getPageCache().get(bookId.toString()));
            Long periodId = ((DynamicObject) model.getValue(CUR_PERIOD, row)).getLong("id");
            Set<Long> groupBookIds = periodIdBookIdsMap.get(periodId);
            if (groupBookIds == null) {
                groupBookIds = new HashSet<>();
                periodIdBookIdsMap.put(periodId, groupBookIds);
            }
            groupBookIds.add(bookId);
        }

        String queryFields = Fa.comma("id", "assetbook", "allcount", "depredcount", "creator", "createtime", "finishtime",
                "status", "result", "result_tag");
        Map<Long, DynamicObject> assetBookDisLogMap = FaDisDepreLogUtils.queryLatestDepreLog4Batch(periodIdBookIdsMap, queryFields);

        IDataModel m = this.getModel();

        for (Iterator<Long> iterator = bookids.iterator(); iterator.hasNext(); ) {
            Long bookid = iterator.next();
            int row = Integer.parseInt(this.getPageCache().get(bookid.toString()));
            DynamicObject period = (DynamicObject) m.getValue(CUR_PERIOD, row);

            DynamicObject newDisDepreLog = assetBookDisLogMap.get(bookid);
            String cacheFailed = this.getPageCache().get(bookid + "failed");
            // There is no log yet because the task has not started writing one, and it has not
            // failed. The book stays in the set and is checked again on the next tick.
            if (newDisDepreLog == null && cacheFailed == null) {
                continue;
            }
            if (newDisDepreLog != null) {
                // The log ID is stored even when a failure marker exists, so the row's link can
                // later find this run's log.
                m.setValue(DISLOGID, newDisDepreLog.getLong("id"), row);
            }
            // A failure marker takes precedence over any log state. A marker value other than
            // "true" leaves the book unchanged and still polled.
            if (cacheFailed != null) {
                if (cacheFailed.equalsIgnoreCase("true")) {
                    m.setValue(DEPRE_STATUS, "D", row);
                    Map<String, Object> cacheMap = cache.get(bookid + "DailyDepreImpl_cacheKey", Map.class);
                    // The worker stores the message just after the marker; until then the book
                    // stays in the set.
                    if (cacheMap == null) {
                        continue;
                    }
                    m.setValue(DEPRE_AMOUNT, cacheMap.get("errMsg"), row);
                    // 结束对该账簿的轮询
                    iterator.remove();
                }
                continue;
            }
            // allcount is the number of cards in the run and depredcount is how many are done.
            int cardSize = newDisDepreLog.getInt("allcount");
            int finish = newDisDepreLog.getInt("depredcount");
            String taskStatus = newDisDepreLog.getString("status");
            DepreStatusEnum2 statusEm = DepreStatusEnum2.fromString(taskStatus);
            if (DepreStatusEnum2.SUC == statusEm) {
                // Success with zero cards shows the "FaDepreEditPlugin_5" text instead of the
                // report link, so showView ignores a click on it.
                if (cardSize == 0) {
                    m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("本期不存在需要计提折旧的卡片。", "FaDepreEditPlugin_5", "fi-fa-formplugin", new Object[0]), row);
                } else {
                    m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("联查折旧", "FaDepreEditPlugin_2", "fi-fa-formplugin", new Object[0]), row);
                }
                m.setValue(DEPRE_STATUS, "C", row);
                m.setValue(ALL_DEPREAMOUNT, cardSize, row);
                m.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                m.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                iterator.remove();
            } else if (DepreStatusEnum2.INIT == statusEm) {
                // do nothing
                continue;
            } else if (DepreStatusEnum2.DOING == statusEm) {
                // While running, the amount column shows the finished count and the count column
                // shows the total, for example 40 done of 100 cards.
                m.setValue(DEPRE_AMOUNT, String.format(ResManager.loadKDString("本次折旧卡片数：%s。", "FaDepreEditPlugin_6", "fi-fa-formplugin", new Object[0]), finish), row);
                m.setValue(ALL_DEPREAMOUNT, cardSize, row);
            } else if (DepreStatusEnum2.FAI == statusEm) {
                m.setValue(DEPRE_STATUS, "D", row);
                m.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                iterator.remove();
            } else if (DepreStatusEnum2.INTERRUPT == statusEm) {
                m.setValue(DEPRE_STATUS, "E", row);
                m.setValue(DEPRE_AMOUNT, newDisDepreLog.getString("result"), row);
                iterator.remove();
            } else if (DepreStatusEnum2.NEED_RE_DEPRE == statusEm) {
                m.setValue(DEPRE_STATUS, statusEm.getValue(), row);
                m.setValue(DEPRE_AMOUNT, ResManager.loadKDString("存在未完成的业务", "FaDepreEditPlugin_3", "fi-fa-formplugin", new Object[0]), row);
                m.setValue(AUDITOR, newDisDepreLog.getString("creator"), row);
                m.setValue(AUDITDATE, newDisDepreLog.getDate("createtime"), row);
                iterator.remove();
            }

        }

        // Writing the set back means the next tick polls only unfinished books, and a later
        // changeStatus adds to this same set.
        this.getPageCache().put("idcollection", SerializationUtils.toJsonString(bookids));
    }

    /**
     * Maps the status code from the audited depreciation record to a grid letter. "1" gives "B",
     * "2" gives "C", "3" gives "D", and null or any other value gives "A".
     */
    private String getDepreStatus(Object deprestatus) {
        if (deprestatus == null) {
            return "A";
        }
        switch (String.valueOf(deprestatus)) {
            case "1":
                return "B";
            case "2":
                return "C";
            case "3":
                return "D";
            default:
                return "A";

        }
    }

    @Override
    public void cellClick(CellClickEvent evt) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        String fieldKey = evt.getFieldKey();
        int rowInt = evt.getRow();
        if (ORG.equals(fieldKey) && rowInt == 0) {
            this.getView().setVisible(Boolean.TRUE, "viewlog");
        }
    }

    /**
     * Opens the given list form for the bill entity in the requested show type.
     */
    private void pageForwardParam(String billEntityId, String formId, ShowType showType, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billEntityId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        List<ComboItem> comboItems = getOrgCombos(getOrgIdAndNames());
        orgfilterap.setComboItems(comboItems);
        orgfilterap.setDefaultValues(new ArrayList<>());
    }

    /**
     * Each choice's value is the org ID as text, and its caption is the org name.
     */
    private List<ComboItem> getOrgCombos(Map<Long, String> idAndNames) {
        List<ComboItem> orgCombos = new ArrayList<>(idAndNames.size());
        for (Map.Entry<Long, String> entry : idAndNames.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(entry.getKey().toString());
            comboItem.setCaption(new LocaleString(entry.getValue()));
            orgCombos.add(comboItem);
        }
        return orgCombos;
    }

    /**
     * Queries asset books matching the filters and adds their org and use IDs to the two sets.
     * True means no book matched and the grid has already been cleared, so callers skip the
     * refresh. The sets are kept separately, so a scheme matching (1,a) and (2,b) later allows any
     * mix of org 1 or 2 with use a or b.
     */
    private Boolean setOrgAndDepreuse(QFilter[] qFilters, Set<Object> orgSet, Set<Object> depreuseSet) {
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook", "org, depreuse", qFilters);
        if (assetbooks == null || assetbooks.isEmpty()) {
            AbstractFormDataModel m = ((AbstractFormDataModel) getModel());
            m.setValue("depreusecount", 0);
            m.deleteEntryData(ENTRYENTITY);
            this.getView().updateView(ENTRYENTITY);
            return true;
        }
        Iterator<DynamicObject> iterator = assetbooks.stream().iterator();
        while (iterator.hasNext()) {
            DynamicObject assetbook = iterator.next();
            Long orgId = assetbook.getLong("org");
            Long depreuseId = assetbook.getLong("depreuse");
            orgSet.add(orgId);
            depreuseSet.add(depreuseId);
        }
        return false;
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {
        Set<Object> orgSet = new HashSet<>();
        Set<Object> depreuseSet = new HashSet<>();

        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();

        List<Map<String, List<Object>>> customlist = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemelist = filterValues.get("schemefilter");

        if (customlist != null) {
            for (int i = 0; i < customlist.size(); i++) {
                Map<String, List<Object>> map1 = customlist.get(i);
                List<Object> listValue = map1.get("Value");
                List<Object> listFieldName = map1.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        orgSet.addAll(listValue);
                    }
                    if (listFieldName.get(j).equals("depreuse.id")) {
                        depreuseSet.addAll(listValue);
                    }
                }
            }
        }
        if (schemelist != null) {
            List<QFilter> qFilters = filterParameter.getQFilters();
            Boolean flag = setOrgAndDepreuse(qFilters.toArray(new QFilter[0]), orgSet, depreuseSet);
            // When the scheme matches no book, the grid is already empty, and the cached sets are
            // left as they were from the previous search.
            if (flag) {
                return;
            }
        }
        getPageCache().put("orgSet", SerializationUtils.toJsonString(orgSet));
        getPageCache().put("depreuseSet", SerializationUtils.toJsonString(depreuseSet));
        refreshPage(true);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setEntityId("fa_depre");
        CommonFilterColumn orgfilterap = this.getControl("orgfilterap");
        orgfilterap.setFieldName("org");
        CommonFilterColumn depreusefilterap = this.getControl("depreusefilterap");
        depreusefilterap.setFieldName("depreuse");
        SchemeFilterColumn orgfilterschemeap = this.getControl("orgfilterschemeap");
        orgfilterschemeap.setFieldName("org.name");
        SchemeFilterColumn depreusefilterschemeap = this.getControl("depreusefilterschemeap");
        depreusefilterschemeap.setFieldName("depreuse.name");
        filterContainer.setBillFormId("fa_new_depre");
        filterContainer.addFilterContainerInitListener(this);
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // Any field whose name contains "org" is limited to the orgs from getOrgIdAndNames. When
        // that map is empty, the "in" filter over an empty list is added all the same.
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        if (fieldName.contains(ORG)) {
            List<Long> orgIds = new ArrayList<>(getOrgIdAndNames().keySet());
            List<QFilter> qfilters = beforeFilterF7SelectEvent.getQfilters();
            qfilters.add(new QFilter("id", "in", orgIds));
        }
    }

    /**
     * Holds the data for one grid row. The setters return the instance so rowToDepreVo can build
     * it in one chain.
     */
    static class DepreVo {
        private Long assetBookId;
        private Long orgId;
        private Long depreUseId;
        private Long disDepreLogId;
        private Long startPeriodId;
        private Long curPeriodId;
        private String depreStatus;
        private Long creatorId;
        private Date createDate;

        public DepreVo setAssetBookId(Long assetBookId) {
            this.assetBookId = assetBookId;
            return this;
        }

        public DepreVo setOrgId(Long orgId) {
            this.orgId = orgId;
            return this;
        }

        public DepreVo setDepreUseId(Long depreUseId) {
            this.depreUseId = depreUseId;
            return this;
        }

        public DepreVo setStartPeriodId(Long startPeriodId) {
            this.startPeriodId = startPeriodId;
            return this;
        }

        public DepreVo setCurPeriodId(Long curPeriodId) {
            this.curPeriodId = curPeriodId;
            return this;
        }

        public DepreVo setDepreStatus(String depreStatus) {
            this.depreStatus = depreStatus;
            return this;
        }

        public DepreVo setCreatorId(Long creatorId) {
            this.creatorId = creatorId;
            return this;
        }

        public DepreVo setCreateDate(Date createDate) {
            this.createDate = createDate;
            return this;
        }

        public DepreVo setDisDepreLogId(Long disDepreLogId) {
            this.disDepreLogId = disDepreLogId;
            return this;
        }

        public Long getDisDepreLogId() {
            return disDepreLogId;
        }

        public Long getAssetBookId() {
            return assetBookId;
        }

        public Long getOrgId() {
            return orgId;
        }

        public Long getDepreUseId() {
            return depreUseId;
        }

        public Long getStartPeriodId() {
            return startPeriodId;
        }

        public Long getCurPeriodId() {
            return curPeriodId;
        }

        public String getDepreStatus() {
            return depreStatus;
        }

        public Long getCreatorId() {
            return creatorId;
        }

        public Date getCreateDate() {
            return createDate;
        }
    }

    /**
     * Builds a row from the asset book and log query. When no manual log gave a status, the
     * audited record under "<bookId>_<periodId>" supplies the status, create date and creator.
     * Example: book 11 in period 7 with record status "2" shows as "C".
     */
    private DepreVo rowToDepreVo(Row row, Map<String, Object[]> bookIdPeriodId2DepreInfo) {
        DepreVo vo = new DepreVo()
                .setAssetBookId(row.getLong("fid"))
                .setOrgId(row.getLong("forgid"))
                .setDepreUseId(row.getLong("fdepreuse"))
                .setDisDepreLogId(row.getLong("logId"))
                .setStartPeriodId(row.getLong("fenableperiodid"))
                .setCurPeriodId(row.getLong("fcurrentperiodid"))
                .setDepreStatus(row.getString("fstatus"))
                .setCreatorId(row.getLong("fcreatorid"))
                .setCreateDate(row.getDate("fcreatetime"));
        if (vo.getDepreStatus() == null) {
            String key = vo.getAssetBookId() + "_" + vo.getCurPeriodId();
            Object[] depreInfo = bookIdPeriodId2DepreInfo.get(key);
            if (depreInfo != null) {
                // A matched record with a null status still maps to "A", and its date and creator
                // replace the row's values.
                String depreStatus = getDepreStatus(depreInfo[0]);
                vo.setDepreStatus(depreStatus);
                vo.setCreateDate((Date) depreInfo[1]);
                vo.setCreatorId((Long) depreInfo[2]);
            }
        }
        return vo;
    }
}
