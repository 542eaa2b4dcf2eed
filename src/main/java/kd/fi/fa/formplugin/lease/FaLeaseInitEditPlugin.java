/*
 * Drives the lease initialization form and its import. Pickers are narrowed, defaults are filled
 * from the org's main asset book or an earlier lease contract init, and fields are locked
 * according to the form status. Changing the org goes through changeOrg, which first takes a
 * per-page asset book mutex via requireMutexBatch. The held org id lives in the page cache and is
 * released in pageRelease. During import, initImportData resolves numbers in bulk and writes ids
 * back into the source row maps, and afterImportData then fills the derived fields of each entity.
 */
package kd.fi.fa.formplugin.lease;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.utils.FaMutexRequireUtil;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaBillImportOrgCheckUtil;
import kd.fi.fa.utils.FaFormPermissionUtil;

public class FaLeaseInitEditPlugin extends AbstractFormPlugin {

    /**
     * 缓存引入数据包中所有组织编码
     */
    private Set<String> orgNums = new HashSet<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = getModel();
        addItemClickListeners(new String[]{"tbmain"});

        BasedataEdit org = getControl("org");
        // Hides every org that already has a row in t_fa_lease_init, so the picker only offers
        // orgs that have no lease init yet.
        org.addBeforeF7SelectListener(evt -> {
            //增加安全权限
            FaFormPermissionUtil.beforeOrgSelect_newPermissionLeafOrgV2(getView(), evt, "fa_lease_init", "10");
            // The filter list is changed in place, so each QFilter added here narrows the list the
            // picker shows.
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            DataSet existsOrgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"),
                    "select forgid from t_fa_lease_init group by forgid");
            // With an empty table no exclusion filter is added, and every permitted org stays
            // selectable.
            if (!existsOrgDataSet.isEmpty()) {
                Set<Long> orgIds = new HashSet<>(16);
                for (Row row : existsOrgDataSet) {
                    orgIds.add(row.getLong("forgid"));
                }
                filters.add(new QFilter("id", "not in",orgIds));
            }
            // The DataSet is closed on both paths, after its rows have been read.
            existsOrgDataSet.close();
        });

        BasedataEdit period = getControl("startperiod");
        // The start period picker keeps only periods of the form's period type that are not
        // adjustment periods, are not earlier than the main book's start period, and contain the
        // lease contract init's switch date.
        period.addBeforeF7SelectListener(evt -> {
            ListShowParameter showPar = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = showPar.getListFilterParameter().getQFilters();
            long periodType = (long) model.getValue(Fa.id("periodtype"));
            // A period type id of 0 means none is chosen yet, so periods of every type stay
            // listed.
            if (periodType != 0) {
                QFilter typeF = new QFilter("periodtype", "=", periodType);
                qFilters.add(typeF);
            }
            QFilter adjustFilter = new QFilter("isadjustperiod", "=", false);
            qFilters.add(adjustFilter);

            //查询期间不能含记账本的启用期间之前
            Long orgId = (Long) model.getValue(Fa.id("org"));
            // An org id of 0 means no org is chosen, so both org-based filters below are skipped.
            if (orgId != 0) {
                QFilter[] assetBookQFilter = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)};
                DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", "startperiod", assetBookQFilter);
                if (assetBook != null) {
                    long startPeriodId = assetBook.getLong("startperiod");
                    // This compares period ids, so a period counts as allowed when its id is at
                    // least the book's start period id.
                    qFilters.add(new QFilter("id", ">=", startPeriodId));
                }
            }

            //查询期间必须含租赁合同初始化的系统切换期间
            if (orgId != 0) {
                QFilter[] leaseContractQFilter = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isinitdata", "=", true)};
                DynamicObject initLeaseContract = QueryServiceHelper.queryOne("fa_lease_contract_init", "sysswitchdate", leaseContractQFilter);
                if (initLeaseContract != null) {
                    Date sysSwitchDate = initLeaseContract.getDate("sysswitchdate");
                    if (sysSwitchDate != null) {
                        // Together with the end date filter, this keeps only the period whose
                        // begin to end range holds the switch date. For example, a switch date in
                        // the middle of a month keeps just that month.
                        QFilter sFilter = new QFilter("begindate", "<=", sysSwitchDate);
                        qFilters.add(sFilter);
                        QFilter eFilter = new QFilter("enddate", ">=", sysSwitchDate);
                        qFilters.add(eFilter);
                    }
                }
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // Handles three cases by form status. A new form drops an org the user may not use, or one
        // that already has an init. In edit status, fields lock when lease contracts or a main
        // book exist. Any other status locks all five book fields.
        IDataModel model = this.getModel();
        long orgId = (long) model.getValue(Fa.id("org"));
        if (OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()) {
            // Starts from the permitted leaf orgs for this form and removes those that already
            // have an init, leaving the orgs that may still get a new one.
            List<Long> orgIds = FaPermissionUtils.getPermissionLeafOrgIdsV2(this.getView().getPageId(), "fa_lease_init", "47156aff000000ac", "10");
            DataSet existsOrgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fa"),
                    "select forgid from t_fa_lease_init group by forgid");
            if (!existsOrgDataSet.isEmpty()) {
                Set<Long> existsOrgIds = new HashSet<>(16);
                for (Row row : existsOrgDataSet) {
                    existsOrgIds.add(row.getLong("forgid"));
                }
                orgIds.removeAll(existsOrgIds);
            }
            existsOrgDataSet.close();
            if (!orgIds.contains(orgId)) {
                // The org is cleared before changeOrg runs, so changeOrg reads the cleared value
                // rather than the rejected default.
                model.setValue("org", null);
            }
            changeOrg();
        } else if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
            boolean existsLeaseContract = QueryServiceHelper.exists("fa_lease_contract", new QFilter[]{new QFilter("org", "=", orgId)});
            // Once lease contracts exist for the org, all five book fields are locked, including
            // startperiod.
            if (existsLeaseContract) {
                setEnable(false);
            } else {
                // Without contracts but with a main book, only startperiod stays editable,
                // matching what changeOrg sets for a fresh form.
                boolean existsMainAssetBook = QueryServiceHelper.exists("fa_assetbook", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
                if (existsMainAssetBook) {
                    setEnable(false);
                    IFormView view = this.getView();
                    view.setEnable(true, new String[]{"startperiod"});
                }
            }
        } else {
            setEnable(false);
        }
    }

    /**
     * Takes values for the current org from its main asset book, from the earliest lease contract
     * init, or from the user, in that order of preference.
     */
    private void changeOrg() {
        IDataModel model = this.getModel();
        Long orgId = (Long) model.getValue(Fa.id("org"));
        if (orgId == 0) {
            return;
        }
        // 判断资产账簿缓存中，是否已包含该组织，如果是，不执行互斥
        if (!requireMutexBatch(orgId)) {
            // When the lock is refused, requireMutexBatch has already locked the fields and shown
            // a message, so nothing is copied.
            return;
        }
        String field = Fa.comma(new String[]{"depresystem", "basecurrency", "exchangetable", "periodtype", "startperiod"});
        DynamicObject assetBook = QueryServiceHelper.queryOne("fa_assetbook", field, new QFilter[]{new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
        if (assetBook != null) {
            model.setValue("depresystem", assetBook.getLong("depresystem"));
            model.setValue("basecurrency", assetBook.getLong("basecurrency"));
            model.setValue("exchangetable", assetBook.getLong("exchangetable"));
            model.setValue("periodtype", assetBook.getLong("periodtype"));
            model.setValue("startperiod", assetBook.getLong("startperiod"));
            // setEnable(false) runs first and startperiod is then re-enabled; swapping these two
            // calls would leave startperiod locked.
            setEnable(false);
            IFormView view = this.getView();
            view.setEnable(true, new String[]{"startperiod"});
        } else {
            // 判断是否做过租赁合同初始化
            DynamicObjectCollection leaseContracts = QueryServiceHelper.query("fa_lease_contract_init", Fa.comma("currency", "sysswitchdate"), new QFilter[]{new QFilter("org", "=", orgId)}
                    , "sysswitchdate", 1);
            if (!leaseContracts.isEmpty()) {
                DynamicObject leaseContract = leaseContracts.get(0);
                model.setValue("basecurrency", leaseContract.getLong("currency"));
                model.setValue("systemswitchday", leaseContract.getDate("sysswitchdate"));
                IFormView view = this.getView();
                // 不能编辑基本币
                view.setEnable(false, new String[]{"basecurrency"});
            } else {
                // With neither a main book nor a contract init there is nothing to copy, so all
                // five fields are opened for input.
                setEnable(true);
            }
        }
    }

    /**
     * Toggles the five book fields as one group. Callers that need an exception call
     * view.setEnable on that field after this method.
     */
    private void setEnable(boolean canEdit) {
        IFormView view = this.getView();
        view.setEnable(canEdit, new String[]{"depresystem"});
        view.setEnable(canEdit, new String[]{"basecurrency"});
        view.setEnable(canEdit, new String[]{"exchangetable"});
        view.setEnable(canEdit, new String[]{"periodtype"});
        view.setEnable(canEdit, new String[]{"startperiod"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String property = e.getProperty().getName();
        // 启用期间：1、带出系统切换日，2、带出当前期间
        if ("startperiod".equals(property)) {
            // Reads the new value from the first change row. A cleared period gives null, which
            // also clears the switch day below.
            DynamicObject startPeriod = (DynamicObject) e.getChangeSet()[0].getNewValue();
            model.setValue("curperiod", startPeriod);
            if (startPeriod != null) {
                Date startPeriodBeginDate = startPeriod.getDate("begindate");
                // The switch day is the begin date of the start period, so a period beginning on
                // the first of a month sets that date.
                model.setValue("systemswitchday", startPeriodBeginDate);
            } else {
                model.setValue("systemswitchday", null);
            }
        } else if ("org".equals(property)) { // 带出基本币，期间类型，启用期间
            // setNumberAndName runs even when changeOrg stops early, so the number and name always
            // follow the selected org.
            changeOrg();
            setNumberAndName(model);
        } else if ("depresystem".equals(property)) {
            // 带出基本币，汇率表，期间类型。注意：期间类型不同需要修改启用期间
            if (model.getValue("depresystem") != null) {
                Long depreSystemId = ((DynamicObject) model.getValue("depresystem")).getLong("id");
                String fields = Fa.comma(new String[]{"basecurrency", "exchangetable", "periodtype"});
                QFilter qFilter = new QFilter("id", "in", depreSystemId);
                DynamicObject depreSystem = QueryServiceHelper.queryOne("fa_depresystem", fields, new QFilter[]{qFilter});
                // Each value is copied only when the policy has one (non-zero) and the form field
                // is still empty, so a value already entered is kept.
                if (depreSystem.getLong("basecurrency") != 0L && model.getValue("basecurrency") == null) {
                    model.setValue("basecurrency", depreSystem.getLong("basecurrency"));
                }
                if (depreSystem.getLong("exchangetable") != 0L && model.getValue("exchangetable") == null) {
                    model.setValue("exchangetable", depreSystem.getLong("exchangetable"));
                }
                if (depreSystem.getLong("periodtype") != 0L && model.getValue("periodtype") == null) {
                    model.setValue("periodtype", depreSystem.getLong("periodtype"));
                    // Start and current period are cleared only when the period type is newly
                    // filled from the policy, since the old start period may belong to another
                    // type.
                    model.setValue("startperiod", null);
                    model.setValue("curperiod", null);
                }
            }
        } else if ("periodtype".equalsIgnoreCase(property)) { // 清空启用期间
            // A changed period type can leave the chosen start period belonging to a different
            // type, so that period is cleared.
            model.setValue("startperiod", null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a form opened from a parent view takes the mutex and fills the number and name
        // here.
        if (getView().getParentView() == null) {
            return;
        }
        Long orgId = (Long) this.getModel().getValue(Fa.id("org"));
        // 判断资产账簿缓存中，是否已包含该组织，如果是，不执行互斥
        if (!requireMutexBatch(orgId)) {
            return;
        }
        setNumberAndName(this.getModel());
    }

    private void setNumberAndName(IDataModel model) {
        // 编号使用组织编号，名称使用组织名称。
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            model.setValue("number", org.getString("number"));
            model.setValue("name", org.getString("name"));
        } else {
            model.setValue("number", null);
            model.setValue("name", null);
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        // Releases the lock recorded by requireMutexBatch when the page closes; no cached id means
        // this page holds no lock.
        String cacheOrgId = this.getPageCache().get(this.getClass().getName());
        if (cacheOrgId != null) {
            FaMutexRequireUtil.batchRelease("fa_assetbook",
                    Collections.singletonList(Long.parseLong(cacheOrgId)),
                    "leaseInit2AssetBook", "add");
        }
    }

    /**
     * Makes sure this page holds the asset book mutex for orgId. Re-entry for the same org is a
     * no-op. Switching orgs releases the old lock, and forgets it, before taking the new one. On
     * failure, the fields are locked, a message is shown and false is returned. The cached id is
     * only set once the lock is granted.
     */
    private boolean requireMutexBatch(Long orgId) {
        // The cache key is the class name, so a page records at most one locked org at a time.
        String cacheOrgId = this.getPageCache().get(this.getClass().getName());
        if (cacheOrgId != null && orgId == Long.parseLong(cacheOrgId)) {
            return true;
        }
        if (cacheOrgId != null && orgId != Long.parseLong(cacheOrgId)) {
            FaMutexRequireUtil.batchRelease("fa_assetbook",
                    Collections.singletonList(Long.parseLong(cacheOrgId)),
                    "leaseInit2AssetBook", "add");
            this.getPageCache().remove(this.getClass().getName());
        }
        Set<Long> lockIds = FaMutexRequireUtil.requireMutexBatch("fa_assetbook", Collections.singletonList(orgId),
                "leaseInit2AssetBook", "add");
        // An empty result means the lock for this org is held elsewhere.
        if (lockIds.isEmpty()) {
            getView().showMessage(
                    ResManager.loadKDString("当前组织正在编辑资产账簿，暂时不能编辑租赁初始化。",
                            "FaLeaseInitEditPlugin_0", "fi-fa-formplugin"));
            setEnable(false);
            return false;
        }
        this.getPageCache().put(this.getClass().getName(), orgId.toString());
        return true;
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);

        // The permission check on the org column runs before any row is read.
        FaBillImportOrgCheckUtil.checkOrgPermission(getView().getPageId(), e, "fa_lease_init", "org", "10");

        List<Map<String, Object>> data = e.getSourceDataList();
        Set<String> queryPeriodTypeNums = new HashSet<>(4);
        Set<String> periodNums = new HashSet<>(4);

        // i tracks the row position so each cancel message is attached to the row it concerns.
        int i = 0;
        for (Map<String, Object> map : data) {
            Map<String, String> org = (Map<String, String>) map.get("org");
            // Set.add returns false for a number already present; for example, a second row with
            // the same org number is flagged.
            if (!orgNums.add(org.get("number"))) {
                e.addCancelMessage(i, 0, 0,
                        ResManager.loadKDString("当前引入存在相同的核算组织，请修改引入数据。",
                                "FaLeaseInitEditPlugin_1", "fi-fa-formplugin"));
            }

            Map<String, String> periodType = (Map<String, String>) map.get("periodtype");
            queryPeriodTypeNums.add(periodType.get("number"));

            Map<String, String> startPeriod = (Map<String, String>) map.get("startperiod");
            periodNums.add(startPeriod.get("number"));
            ++i;
        }

        DynamicObjectCollection org4Db = QueryServiceHelper.query("bos_org", Fa.comma("id", "number", "name")
                , new QFilter[]{new QFilter("number", "in", orgNums)});
        Map<String, Long> orgNumber2Id = org4Db.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));
        Map<Long, DynamicObject> orgId2Dy = org4Db.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // 查询当前数据库中已存在的组织
        DynamicObjectCollection existsLeaseInits = QueryServiceHelper.query("fa_lease_init", "org", new QFilter[]{new QFilter("org", "in", orgNumber2Id.values())});
        Set<Long> existsLeaseInitOrgIds = existsLeaseInits.stream().map(v -> v.getLong("org")).collect(Collectors.toSet());

        DynamicObjectCollection periodTypeArray = QueryServiceHelper.query("bd_period_type", Fa.comma("id", "number")
                , new QFilter[]{new QFilter("number", "in", queryPeriodTypeNums)});
        Map<String, Long> periodTypeNumber2Id = periodTypeArray.stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v.getLong("id")));

        // Periods are filtered by number and by any of the requested types. Each is keyed as
        // number_typeId, since one period number can exist under several types; for example, P01
        // of type 7 becomes "P01_7".
        DynamicObjectCollection periodArray = QueryServiceHelper.query("bd_period", Fa.comma("id", "number", "periodtype", "isadjustperiod")
                , new QFilter[]{new QFilter("number", "in", periodNums)
                        , new QFilter("periodtype", "in", periodTypeNumber2Id.values())});
        Map<String, DynamicObject> periodMap = new HashMap<>(periodArray.size());
        for (DynamicObject obj : periodArray) {
            String periodNum = obj.getString("number");
            long periodType = obj.getLong("periodtype");
            periodMap.put(periodNum + "_" + periodType, obj);
        }

        int index = -1;
        for (Map<String, Object> map : data) {
            ++index;

            Map<String, String> org = (Map<String, String>) map.get("org");
            String orgNumber = org.get("number");
            Long orgId = orgNumber2Id.get(orgNumber);
            if (orgId != null) {
                DynamicObject orgDy = orgId2Dy.get(orgId);
                // Writes the stored number and name back into the row, and afterImportData later
                // copies them into empty fields.
                org.put("number", orgDy.getString("number"));
                org.put("name", orgDy.getString("name"));

                // A cancel message does not stop the loop, so the same row can still collect
                // period and policy messages.
                if (existsLeaseInitOrgIds.contains(orgId)) {
                    e.addCancelMessage(index, 0, 0,
                            ResManager.loadKDString("该组织已存在对应租赁初始化，不可以新增。",
                                    "FaLeaseInitEditPlugin_2", "fi-fa-formplugin"));
                }

                // 折旧政策
                Map<String, String> depSystem = (Map<String, String>) map.get("depresystem");
                checkDepSysAllowUse(e, orgId, depSystem, index);
            }

            Map<String, String> periodType = (Map<String, String>) map.get("periodtype");
            Map<String, String> startPeriod = (Map<String, String>) map.get("startperiod");

            // Rows whose org number was not found skip the org checks but still get the period
            // checks.
            Long periodTypeId = periodTypeNumber2Id.get(periodType.get("number"));
            if (periodTypeId == null) {
                e.addCancelMessage(index, 0, 0,
                        ResManager.loadKDString("不存在该期间类型，请确认录入是否正确。",
                                "FaLeaseInitEditPlugin_3", "fi-fa-formplugin"));
                // Without a type id the period key can't be built, so the remaining checks for
                // this row are skipped.
                continue;
            }

            DynamicObject period = periodMap.get(startPeriod.get("number") + "_" + periodTypeId);
            if (period == null) {
                e.addCancelMessage(index, 0, 0,
                        ResManager.loadKDString("不存在该会计期间，请确认录入是否正确。",
                                "FaLeaseInitEditPlugin_4", "fi-fa-formplugin"));
                continue;
            }

            boolean adjustPeriod = period.getBoolean("isadjustperiod");
            if (adjustPeriod) {
                e.addCancelMessage(index, 0, 0,
                        ResManager.loadKDString("启用期间(%s)不能为调整期。",
                                "FaLeaseInitEditPlugin_5", "fi-fa-formplugin", startPeriod.get("number")));
                continue;
            }

            // Storing the id pins the row to this exact period, not merely any period with the
            // same number.
            startPeriod.put("id", period.get("id").toString());
        }
    }

    /**
     * Finds the usable policies with this number for the org. The lookup is cached per thread by
     * org and number, so repeated rows share one query. Exactly one match supplies the id. With
     * several matches, the one created by the org wins. With none, or no creator match, the row is
     * cancelled.
     */
    private void checkDepSysAllowUse(InitImportDataEventArgs e, Long orgId, Map<String, String> depSystem, int index) {
        String depSysNum = depSystem.get("number");
        DynamicObjectCollection policies = (DynamicObjectCollection) ThreadCache.get("leaseInitImport_" + orgId + "_" + depSysNum, () ->
                BaseDataServiceHelper.queryBaseData("fa_depresystem", orgId, new QFilter("number", "=", depSysNum), Fa.comma("id", "number", "createorg"))
        );

        if (policies.isEmpty()) {
            e.addCancelMessage(index, 0, 0,
                    ResManager.loadKDString("该组织不存在编码为%s的可用资产政策。",
                            "FaLeaseInitEditPlugin_6", "fi-fa-formplugin", depSysNum));
        } else if (policies.size() == 1) {
            depSystem.put("id", policies.get(0).getString("id"));
        } else {
            DynamicObject policy;
            Long depreId = null;
            for (Object obj : policies) {
                policy = (DynamicObject) obj;
                long createOrg = policy.getLong("createorg");
                if (createOrg == orgId) {
                    depreId = policy.getLong("id");
                    break;
                }
            }

            // A missing id and an id of 0 are both treated as no policy created by this org.
            if (depreId == null || depreId.equals(0L)) {
                e.addCancelMessage(index, 0, 0,
                        ResManager.loadKDString("该组织下存在多个编码为%s的资产政策。",
                                "FaLeaseInitEditPlugin_7", "fi-fa-formplugin", depSysNum));
            } else {
                depSystem.put("id", depreId.toString());
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        DynamicObject leaseInit = this.getModel().getDataEntity();
        Map<String, String> org = (Map<String, String>) e.getSourceData().get("org");
        String number = leaseInit.getString("number");
        if (StringUtils.isEmpty(number)) {
            leaseInit.set("number", org.get("number"));
        }
        String name = leaseInit.getString("name");
        if (StringUtils.isEmpty(name)) {
            leaseInit.set("name", org.get("name"));
        }

        DynamicObject startPeriod = leaseInit.getDynamicObject("startperiod");
        // This reads the begin date from the start period id that initImportData wrote into the
        // row.
        Date startPeriodBeginDate = startPeriod.getDate("begindate");
        leaseInit.set("systemswitchday", startPeriodBeginDate);
        leaseInit.set("curperiod", leaseInit.get("startperiod"));
        leaseInit.set("status", "B");
        leaseInit.set("enable", "1");
    }
}
