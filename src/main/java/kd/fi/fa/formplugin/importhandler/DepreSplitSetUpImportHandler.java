/*
 * Checks one imported row of a depreciation split setup before the import accepts it, then fills
 * the bill model's header, entries and dimension subentries from the imported values.
 * beforeImportCheckData tests the fields in a fixed order: organization and its permission,
 * depreciation use, asset book, begin period, real card, then each allocation entry, then the
 * percentage total. The first failure sets the cancel message and flag and returns. Each check
 * helper returns a map whose errMsg key holds an empty string on success, with the found record
 * stored under a key constant. setSourceDataToModel resolves the book and period again from the
 * model, rejects a duplicate setup for new records, writes the header and then the entries.
 * Permitted organization ids and usable dimension ids are kept as comma-joined strings in the "fa"
 * app cache.
 */
package kd.fi.fa.formplugin.importhandler;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.business.utils.FaPermissionUtils;
import kd.fi.fa.common.util.ContextUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaDepreSplitUtil;

/**
 * 固定资产折旧拆分设置导入处理器
 */
public class DepreSplitSetUpImportHandler {

    /**
     * Key present in every check result map; each helper stores a non-null string under it, so
     * callers can call toString without a null test.
     */
    public static final String ERRMSG = "errMsg";
    public static final String ASSETBOOKKEY = "assetbookKey";
    public static final String ORGKEY = "orgKey";
    public static final String REALCARDKEY = "realCardKey";
    public static final String PERCENTKEY = "percentKey";
    /**
     * The prefix is three characters long, which is why every place that meets it strips it with
     * substring(3); "[2]B:02" yields dimension code "B".
     */
    public static final String FLAG_ASSISTANT = "[2]";// 分摊维度,表头组合信息为辅助资料时在该维度编码前加的标识
    public static final String ENTITY_DEPREUSE = "fa_depreuse";
    public static final String DEPREUSEKEY = "depreUseKey";
    public static final String ENTITY_ASSTACTTYPE = "bd_asstacttype";
    public static final String ENTITY_BOSORG = "bos_org";
    public static final String ENTITY_ORG_DUTY = "bos_org_duty";
    public static final String ENTITY_PERIOD = "bd_period";
    public static final String ENTITY_ASSISTANTDATADETAIL = "bos_assistantdata_detail";
    public static final String PERIODKEY = "periodKey";
    public static final String ASSTACTTYPE = "asstacttype";
    public static final String LESSCACHE_FAVALIDDIMKEY = "fi-fa-depresplitsetupdim";//核算组织+折旧用途，
    /**
     * Prefix of the usable-dimension cache key; getAssTypeFilter appends '-', the organization id,
     * '|' and the depreciation use key.
     */
    public static final String KEY_FAVALIDDIMKEY = "fi-fa-depresplitsetupdim-value";//核算组织+折旧用途，
    public static final String LESSCACHE_ORGPERMNKEY = "fi-fa-orgperm";//核算组织权限，
    /**
     * Prefix of the organization-permission cache key; checkOrg appends the import model's page id
     * and the organization number.
     */
    public static final String KEY_ORGPERMISSSIONKEY = "fi-fa-orgperm-value-";//页面Id+核算组织编码，
    public static final String BOS_COSTCENTER = "bos_costcenter";

    /**
     * Validates one source row, where reference fields arrive as maps read by "number" or "name".
     * Later steps depend on earlier ones: the book needs the organization id, the period needs the
     * book's period type, and the dimension check needs the book's depreciation use. Any failure
     * cancels the row and returns, so later checks never run on it.
     */
    public void beforeImportCheckData(String pageId, BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();

        //核算组织
        Object inputOrg = sourceData.get("createorg");
        if(null == inputOrg){
            e.setCancelMessage(ResManager.loadKDString("核算组织不能为空，请检查。",
                    "DepreSplitSetUpImportHandler_0", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }

        // Safe to read the number here because createorg was just found non-null; getNumber casts
        // the value to a map.
        String orgNumber = getNumber(sourceData,"createorg");
        Map<String, Object> orgErrMap = this.checkOrg(pageId, orgNumber, e);
        String orgErrStr = orgErrMap.get(ERRMSG).toString();
        if(StringUtils.isNotEmpty(orgErrStr)){
            e.setCancelMessage(orgErrStr);
            e.setCancel(true);
            return;
        }
        // Present whenever the error text is empty, because checkOrg only returns early, before
        // storing the organization, when the number matches no record.
        DynamicObject org = (DynamicObject)orgErrMap.get(ORGKEY);
        Object objPK = org.get("id");

        //折旧用途
        Object objDepreUse = null;
        // Depreciation use is optional; when it is missing, objDepreUse stays null and
        // checkAsseBook falls back to the main book.
        Object objSourceDepreUse = sourceData.get("depreuse");
        if(null != objSourceDepreUse){
            // An empty number is treated like a missing field: checkDepreUse returns no error and
            // a null use.
            String depreuseNumber = (String) ((Map<String,Object>)objSourceDepreUse).get("number");
            Map<String, Object> depreUseMap = this.checkDepreUse(depreuseNumber);
            String depreUseErr = depreUseMap.get(ERRMSG).toString();
            if(StringUtils.isNotEmpty(depreUseErr)){
                e.setCancelMessage(depreUseErr);
                e.setCancel(true);
                return;
            }
            objDepreUse = depreUseMap.get(DEPREUSEKEY);
        }

        //资产账簿
        Map<String, Object> asseBookErrMap = this.checkAsseBook(objPK,objDepreUse);
        String errStr = asseBookErrMap.get(ERRMSG).toString();
        if(StringUtils.isNotEmpty(errStr)){
            e.setCancelMessage(errStr);
            e.setCancel(true);
            return;
        }

        Object objSourcePeriod = sourceData.get("beginperiod");
        // A begin period is only accepted together with an explicit depreciation use; with
        // neither, the book's current period is used later.
        if(null == objDepreUse && null != objSourcePeriod){
            e.setCancelMessage(ResManager.loadKDString("折旧用途不能为空，请检查。",
                    "DepreSplitSetUpImportHandler_1", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        if((null != objDepreUse) && (null != objSourcePeriod)){
            String nameNumber = (String) ((Map<String,Object>)objSourcePeriod).get("name");
            DynamicObject dyAsstBook = (DynamicObject)asseBookErrMap.get(ASSETBOOKKEY);
            // Period names are resolved only within the selected book's period type, and the
            // book's current period is the lower limit.
            Long periodTypeId = dyAsstBook.getLong(Fa.dot("periodtype","id"));
            String curPeriod = dyAsstBook.getString("curperiod.number");
            Map<String, Object> periodErrMap = this.checkPeriodNum(nameNumber,curPeriod,periodTypeId);
            String periodErr = periodErrMap.get(ERRMSG).toString();
            if(StringUtils.isNotEmpty(periodErr)){
                e.setCancelMessage(periodErr);
                e.setCancel(true);
                return;
            }

            //会计期间要设置 Id
            DynamicObject dyPeriod = (DynamicObject)periodErrMap.get(PERIODKEY);
            // Stores the resolved period id on the source map together with importprop = id, so
            // the period field carries the id found under the book's period type instead of the
            // bare name.
            Map<String, Object> sourcePeriodMap = (Map<String,Object>)objSourcePeriod;
            sourcePeriodMap.put("id", dyPeriod.get("id"));
            sourcePeriodMap.put("importprop","id");
        }

        //实物卡片
        Object objRealCard = sourceData.get("realcard");
        if(null == objRealCard){
            e.setCancelMessage(ResManager.loadKDString("实物卡片编号不能为空，请检查。",
                    "DepreSplitSetUpImportHandler_2", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        String realCardNumber = (String) ((Map<String,Object>)objRealCard).get("number");
        Long orgid = org.getLong("id");
        // Depreciation use of the resolved book, either the one given or the main book's; it
        // selects which dimensions count as usable.
        Long depreuseId = ((DynamicObject)asseBookErrMap.get(ASSETBOOKKEY)).getLong("depreuse_id");
        // The card is looked up by number within the organization only; the same number under
        // another organization fails here.
        Map<String, Object> asseMap = this.checkAssetnum(realCardNumber, orgid);
        String asseErr = asseMap.get(ERRMSG).toString();
        if(StringUtils.isNotEmpty(asseErr)){
            e.setCancelMessage(asseErr);
            e.setCancel(true);
            return;
        }

        // 折旧分摊详情
        Object inputAssentries = sourceData.get("assentry");
        if(null == inputAssentries){
            e.setCancelMessage(ResManager.loadKDString("折旧分摊详情不能为空，请检查。",
                    "DepreSplitSetUpImportHandler_3", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
        // An empty entry list passes the loop but then fails the 100% total check, because the sum
        // stays zero.
        List<Map<String,Object>> assEntries = (List<Map<String,Object>>)inputAssentries;
        // These hold the current row's values and are overwritten on every pass.
        String assType = "";
        String orgduty = "";
        String percent = "";
        // 各行的百分比，用于判断百分比之和是否等于100
        List<BigDecimal> percentList = new ArrayList<>();
        // Each entry row is checked in turn, and the first bad row cancels the whole imported
        // record.
        for(Map<String, Object> assMap : assEntries){
            Object inputAssinfoImport = assMap.get("assinfoimport");
            if(null == inputAssinfoImport){
                e.setCancelMessage(ResManager.loadKDString("横表组合信息(引入)不能为空，请检查。",
                        "DepreSplitSetUpImportHandler_4", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            assType = inputAssinfoImport.toString();

            Object inputOrgduty = assMap.get("orgduty");
            if(null == inputOrgduty){
                e.setCancelMessage(ResManager.loadKDString("部门属性不能为空，请检查。",
                        "DepreSplitSetUpImportHandler_5", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            orgduty = getNumber(assMap,"orgduty");

            Object inputPercent = assMap.get("percent");
            if(null == inputPercent){
                e.setCancelMessage(ResManager.loadKDString("分摊比例不能为空，请检查。",
                        "DepreSplitSetUpImportHandler_6", "fi-fa-formplugin"));
                e.setCancel(true);
                return;
            }
            percent = inputPercent.toString();

            //核算维度
            Map<String ,Object> assetDim = this.checkAssetDims(assType,orgid,depreuseId);
            String assetDimError = assetDim.get(ERRMSG).toString();
            if(StringUtils.isNotEmpty(assetDimError)){
                e.setCancelMessage(assetDimError);
                e.setCancel(true);
                return;
            }

            // 部门属性
            String dutyErr = this.checkOrgDuty(orgduty);
            if(StringUtils.isNotEmpty(dutyErr)){
                e.setCancelMessage(dutyErr);
                e.setCancel(true);
                return;
            }

            // 分摊比例须大于0且不超过100
            String percentErr = this.checkPercent(percent, percentList);
            if(StringUtils.isNotEmpty(percentErr)){
                e.setCancelMessage(percentErr);
                e.setCancel(true);
                return;
            }
        }

        // 同一核算组织的实物卡片分摊比例之和必须等于100%
        BigDecimal total = BigDecimal.ZERO;
        // BigDecimal.compareTo ignores scale, so 100.00 equals 100. Entries of 30 and 70 pass; 30
        // and 60 sum to 90 and cancel; an empty entry list sums to 0 and cancels.
        BigDecimal bgMaxPercent = new BigDecimal("100");
        for(BigDecimal bgPercent : percentList){
            total = total.add(bgPercent);
        }
        if(total.compareTo(bgMaxPercent)!=0){
            e.setCancelMessage(ResManager.loadKDString("同一核算组织的实物卡片分摊比例之和必须等于100%，请检查。",
                    "DepreSplitSetUpImportHandler_7", "fi-fa-formplugin"));
            e.setCancel(true);
            return;
        }
    }

    /**
     * Called after the row has been imported into the model; beforeImportCheckData is expected to
     * have run on the same row.
     */
    public void setSourceDataToModel(IDataModel model, IFormView view) {
        setBillDataToModel(model, view);
    }

    /**
     * Reads the values the import placed in the model and resolves the book and period again.
     * Then, for a new record, it refuses a second setup for the same card, depreciation use and
     * period, writes the header fields, and finally builds the entries.
     */
    private void setBillDataToModel(IDataModel model, IFormView view) {

        // 核算组织
        DynamicObject org = (DynamicObject) model.getValue("createorg");

        // 实物卡片
        DynamicObject mdyRealCard = (DynamicObject) model.getValue("realcard");

        // 表头中已选择了折旧用途
        Object objDepreUse = model.getValue("depreuse");
        QFilter otherFilter;
        // These filters must match checkAsseBook's, so the book written here is the same one the
        // pre-check validated.
        if(null != objDepreUse){
            DynamicObject dyDepreUse = (DynamicObject)objDepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDepreUse.getPkValue());
        }else{
            // 表头中没有选择折旧用途，则获取主会计簿
            otherFilter = new QFilter("ismainbook", "=", true);
        }
        // 获取资产账簿
        QFilter orgFilter = new QFilter("org", "=", org.getPkValue());
        QFilter[] filters = {orgFilter, otherFilter};
        String assetBookFields = Fa.join(",", new String[]{"curperiod", "periodtype", "depreuse", "status", Fa.dot("periodtype", "id")});
        // Loaded with the same fields as checkAsseBook, including periodtype.id, which the period
        // lookup below needs.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook", assetBookFields, filters);

        // bd_period 开始会计期间
        Object objPeriod = model.getValue("beginperiod");
        DynamicObject dyPeriod;
        // An imported period is looked up again by name within the book's period type; without
        // one, the book's current period becomes the begin period.
        if(null != objPeriod){
            DynamicObject dyTempPeriod = (DynamicObject)objPeriod;
            String namePeriod = dyTempPeriod.getString("name");
            Long periodTypeId = assetBook.getLong(Fa.dot("periodtype","id"));
            QFilter numFilter = new QFilter("name", "=", namePeriod);
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            QFilter[] periodFilters = {numFilter,periodTypeFilter};
            dyPeriod = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,name,number", periodFilters);
        }else{
            //当前会计期间
            dyPeriod = assetBook.getDynamicObject("curperiod");
        }

        // Only records not loaded from the database are checked for duplicates, so a stored record
        // is not matched against its own row.
        boolean fromDb = model.getDataEntity().getDataEntityState().getFromDatabase();
        if(!fromDb){
            // 校验该卡片在当期是否已存在分摊配置
            boolean exists = QueryServiceHelper.exists("fa_depresplitsetup", new QFilter[]{
                    new QFilter("depreuse", "=", assetBook.getDynamicObject("depreuse").getPkValue()),
                    new QFilter("beginperiod", "=", dyPeriod.getPkValue()),
                    new QFilter("realcard", "=", mdyRealCard.getPkValue())
            });
            // Throws instead of cancelling because this runs after the pre-check, where the cancel
            // flag is no longer used; the message shows the card's billno.
            if (exists) {
                throw new KDBizException(String.format(ResManager.loadKDString("卡片编号%s已存在当期分摊配置，请检查。",
                        "DepreSplitSetUpImportHandler_8", "fi-fa-formplugin"),
                        mdyRealCard.getString("billno")));
            }
        }

        // A new period object whose only field set is the id below; it is written as the end
        // period.
        DynamicObject dyEndPeriod = BusinessDataServiceHelper.newDynamicObject("bd_period");
        dyEndPeriod.set("id",99999999999L);

        // Header values are written in the model's initialization mode, between beginInit and
        // endInit, rather than as ordinary field edits.
        model.beginInit();
        model.setValue("org", org);
        model.setValue("status", "A");//数据状态
        model.setValue("ctrlstrategy", "7");//控制策略
        model.setValue("enable", "1");//使用状态
        model.setValue("creator",ContextUtil.getUserId());//创建人
        model.setValue("depreuse", assetBook.getDynamicObject("depreuse")); //折旧用途
        model.setValue("beginperiod", dyPeriod);           //会计期间 开始期间
        model.setValue("endperiod", dyEndPeriod); //会计期间 结束期间
        // The setup's number and name are copied from the real card's number and asset name.
        model.setValue("number", mdyRealCard.getString("number"));
        model.setValue("name", mdyRealCard.getString("assetname"));
        model.setValue("realcard", mdyRealCard);
        model.endInit();

        // 赋值分录
        setEntryDataToModel(model);
    }

    /**
     * Works in two passes. The first pass collects every dimension code and loads the matching
     * dimension types in one query, rebuilding the asstypes collection. The second pass resolves
     * each dimension value, rebuilds each entry's subentries and assinfo text, and builds the
     * summary stored in msg.
     */
    private void setEntryDataToModel(IDataModel model) {
        DynamicObjectCollection assEntrys = (DynamicObjectCollection) model.getValue("assentry");
        String assinfo = "";
        String deptName = "";
        String percent = "";
        String asstNumber = "";
        String subDimNumber = "";
        String dimTableName = "";// 维度的表名称
        Set<String> dimSet = new HashSet<>();// 核算维度编码
        StringBuilder sbMsg = new StringBuilder();
        // First pass: collects dimension codes with the "[2]" prefix removed, so "A:01,[2]B:02"
        // adds A and B. A code repeated across rows is kept only once.
        for(DynamicObject assEntry : assEntrys){
            assinfo = assEntry.getString("assinfoimport");
            String[] dimArray = assinfo.split(",");
            for(String dimStr : dimArray){
                String[] subDimArray = dimStr.split(":");
                if(subDimArray[0].startsWith(FLAG_ASSISTANT)){
                    subDimArray[0] = subDimArray[0].substring(3);
                }
                dimSet.add(subDimArray[0]);
            }
        }

        // One cached query for all collected codes instead of one query per entry.
        QFilter numberFilter = new QFilter("number","in",dimSet);
        Map<Object, DynamicObject> dyAssetTypeMap = BusinessDataServiceHelper.loadFromCache(ENTITY_ASSTACTTYPE,
                "id,number,name,valuetype,valuesource,assistanttype", new QFilter[]{numberFilter});
        // 核算维度编码对应 表名（辅助维度时，为辅助资料类型ID；其余维度为维度值来源编码）
        Map<String, String> dyNumberTableMap = new HashMap<>();
        // 核算维度编码对应 核算维度名称
        Map<String, String> dyNumberDimNameMap = new HashMap<>();
        // Cleared before refilling, so running this again does not append duplicate dimension
        // types.
        DynamicObjectCollection assTypeCols = (DynamicObjectCollection) model.getValue("asstypes");
        assTypeCols.clear();
        DynamicObjectType objType = assTypeCols.getDynamicObjectType();
        for(Map.Entry<Object,DynamicObject> entry : dyAssetTypeMap.entrySet()){
            DynamicObject dyAssetType = new DynamicObject(objType);
            dyAssetType.set("fbasedataid", entry.getValue());
            dyAssetType.set("fbasedataid_id", entry.getKey());
            assTypeCols.add(dyAssetType);

            DynamicObject dyCurAssetType = entry.getValue();
            DynamicObject dyAssistant = dyCurAssetType.getDynamicObject("assistanttype");
            // For an auxiliary-data dimension the map holds the auxiliary type id; otherwise it
            // holds the number of the value-source entity, which is later used as the table to
            // query.
            if(null != dyAssistant){
                // 辅助资料
                dyNumberTableMap.put(dyCurAssetType.getString("number"),dyAssistant.getString("id"));
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),dyCurAssetType.getString("assistanttype.name"));
            }else{
                DynamicObject dySubDim = dyCurAssetType.getDynamicObject("valuesource");
                String subDimTable = dySubDim.getString("number");
                dyNumberTableMap.put(dyCurAssetType.getString("number"),subDimTable);
                dyNumberDimNameMap.put(dyCurAssetType.getString("number"),dyCurAssetType.getString("valuesource.name"));
            }
        }

        // The field's configured scale formats the percentage; with scale 2, 33.3333 becomes
        // "33.33" under HALF_UP.
        Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
        DecimalProp percentProp = (DecimalProp) allFields.get("percent");
        int percentScale = percentProp.getScale();
        for(DynamicObject assEntry : assEntrys){
            StringBuilder sbAssInfo = new StringBuilder();
            percent = assEntry.getBigDecimal("percent")
                    .setScale(percentScale, RoundingMode.HALF_UP).toString();
            deptName = assEntry.getDynamicObject("orgduty").getString("name");
            sbMsg.append(deptName).append(' ').append(percent).append("% ");

            // 分摊维度明细
            DynamicObjectCollection subAssEntries = assEntry.getDynamicObjectCollection("asssubentry");
            // Subentries are rebuilt from the imported text each time, so earlier rows are never
            // kept.
            subAssEntries.clear();
            DynamicObjectType subDimType = subAssEntries.getDynamicObjectType();
            assinfo = assEntry.getString("assinfoimport"); //组合信息（引入）
            String[] dimArray = assinfo.split(",");
            // One-based position in the row's dimension list, used to put "/" between values but
            // not after the last one.
            int flagIndex = 1;
            // The organization id feeds the base-data access filter used for non-auxiliary value
            // lookups.
            long orgId = (Long) model.getValue(Fa.id("createorg"));
            for(String dimStr : dimArray){
                String[] subDimArray = dimStr.split(":");
                asstNumber = subDimArray[0];
                // Assumes a "code:value" pair; checkAssetTypeFormat enforced exactly two parts in
                // the pre-check.
                subDimNumber = subDimArray[1];
                QFilter numFilter = new QFilter("number", "=", subDimNumber);
                DynamicObject dyDimInfo;
                // Auxiliary values are found in the auxiliary detail entity by number within the
                // group whose id was mapped earlier; the id string is parsed as a long.
                if(asstNumber.startsWith(FLAG_ASSISTANT)){
                    asstNumber = asstNumber.substring(3);
                    String groupIdStr = dyNumberTableMap.get(asstNumber);
                    QFilter assisFilter = new QFilter("group", "=", Long.parseLong(groupIdStr));
                    dimTableName = dyNumberTableMap.get(asstNumber);
                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL,
                            "id", new QFilter[] { numFilter, assisFilter });
                }else{
                    // Other values are found in the value-source entity by number, limited by the
                    // base-data filter for this organization.
                    dimTableName = dyNumberTableMap.get(asstNumber);
                    dyDimInfo = BusinessDataServiceHelper.loadSingleFromCache(dimTableName, "id,name",
                            new QFilter[]{numFilter, BaseDataServiceHelper.getBaseDataFilter(dimTableName, orgId)});
                }
                // A missing value aborts the whole import row with the unmatched value number in
                // the message.
                if(dyDimInfo == null) {
                    String errorInfo = ResManager.loadKDString("未查询到有权限使用编码为“%s”的分摊维度值，请检查是否填写有误。",
                            "DepreSplitSetUpImportHandler_9", "fi-fa-formplugin");
                    throw new KDBizException(String.format(errorInfo, subDimNumber));
                }

                DynamicObject dySubEntry = new DynamicObject(subDimType);
                dySubEntry.set("asstype", dimTableName);
                dySubEntry.set("assid", dyDimInfo.getPkValue());
                // Sequence numbers start at 1 and follow the order of the dimensions in the
                // imported text.
                dySubEntry.set("seq", subAssEntries.size() + 1);
                subAssEntries.add(dySubEntry);

                // Base data types can name their display property differently, so that property is
                // used when present and "name" otherwise.
                DynamicObjectType dynamicObjectType = dyDimInfo.getDynamicObjectType();
                String nameProp = "name";
                if(dynamicObjectType instanceof BasedataEntityType) {
                    BasedataEntityType entityType = (BasedataEntityType) dynamicObjectType;
                    nameProp = entityType.getNameProperty();
                }
                // For each entry, msg gains "deptName 50.00% " followed by "Dim-Value/Dim2-Value"
                // and a closing ";".
                sbMsg.append(dyNumberDimNameMap.get(asstNumber)).append('-')
                        .append(dyDimInfo.getString(nameProp));
                if(flagIndex < dimArray.length){
                    sbMsg.append("/");
                }
                // Builds "table|id;table|id;"; the trailing semicolon is removed below before the
                // text is stored in assinfo.
                sbAssInfo.append(dimTableName).append('|').append(dyDimInfo.getPkValue()).append(';');
                flagIndex++;
            }

            sbMsg.append(";");
            if(sbAssInfo.length() > 0){
                sbAssInfo.deleteCharAt(sbAssInfo.length() - 1);
            }
            assEntry.set("assinfo", sbAssInfo.toString());
        }
        // Drops the final ";" after the last entry.
        if(sbMsg.length() > 0){
            sbMsg.deleteCharAt(sbMsg.length() - 1);
        }
        model.beginInit();

        String msgStr = sbMsg.toString();
        // Keeps msg within 500 characters: 496 characters plus "..." gives 499.
        if(msgStr.length() > 500){
            msgStr = msgStr.substring(0,496) + "...";
        }
        model.setValue("msg", msgStr);      //折旧分摊详情
        model.endInit();
    }

    /**
     * 核算组织校验
     * @param pageId 页面Id
     * @param orgNumber 组织编码
     * @param e BeforeImportDataEventArgs
     * @return Map
     */
    private Map<String, Object> checkOrg(String pageId, String orgNumber,BeforeImportDataEventArgs e){
        // Finds the organization by number among records with status C, then confirms it is in the
        // permitted set for the depreciation split setup form. That set is read from the app cache
        // when present and computed and cached otherwise.
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG,"");
        QFilter[] filters = {new QFilter("number","=",orgNumber),new QFilter("status","=", BillStatus.C)};
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_BOSORG,"id",filters);
        if(org == null){
            result.put(ERRMSG,ResManager.loadKDString("核算组织不存在。",
                    "DepreSplitSetUpImportHandler_10", "fi-fa-formplugin"));
            return result;
        }
        BillModel bmImportModel = (BillModel)e.getSource();
        // The key combines the import model's page id and the organization number, so each page
        // and organization pair is cached separately.
        String cacheKey = KEY_ORGPERMISSSIONKEY + bmImportModel.getPageId() + orgNumber;
        IAppCache lessCache = AppCache.get("fa");
        String cacheValue = lessCache.get(cacheKey, String.class);
        List<Long> orgIds = new ArrayList<>();
        // An empty cached value triggers recomputation; an empty permitted list is cached as an
        // empty string and is therefore recomputed on the next call.
        if(StringUtils.isEmpty(cacheValue)){
            orgIds = FaPermissionUtils.getAllEnableBookAndPermissionOrgsV2(
                    pageId, "fa_depresplitsetup", "47156aff000000ac");
            cacheValue = Fa.join(orgIds, ",");
            lessCache.put(cacheKey, cacheValue);
        }else {
            String[] caValues = cacheValue.split(",");
            // Cached ids are stored as text and parsed back into longs, so contains compares Long
            // with Long.
            orgIds = Arrays.asList(caValues).stream().map(p -> Long.parseLong(p)).collect(Collectors.toList());
        }

        // A permission failure still stores the organization under ORGKEY; the caller checks the
        // error text first.
        if(!orgIds.contains(org.getLong("id"))){
            result.put(ERRMSG,ResManager.loadKDString("核算组织无权限。",
                    "DepreSplitSetUpImportHandler_11", "fi-fa-formplugin"));
        }
        result.put(ORGKEY,org);
        return result;
    }

    /**
     * 折旧用途校验
     * @param depreUseNumber 折旧用途编码
     * @return Map
     */
    private Map<String, Object> checkDepreUse(String depreUseNumber){
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG,"");
        // An empty number is not an error; it yields a null depreciation use, and the main book is
        // chosen later.
        if(StringUtils.isNotEmpty(depreUseNumber)){
            QFilter filter = new QFilter("number","=",depreUseNumber);
            String selectFields = Fa.join(",",new String[]{"id","number,name"});
            DynamicObject dyDepreUse = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_DEPREUSE, selectFields, new QFilter[]{filter});
            if(dyDepreUse == null){
                result.put(ERRMSG,String.format(ResManager.loadKDString("编码%s的折旧用途不存在，请检查。",
                        "DepreSplitSetUpImportHandler_12",
                        "fi-fa-formplugin"),depreUseNumber));
                return result;
            }
            result.put(DEPREUSEKEY,dyDepreUse);
        }else{
            result.put(DEPREUSEKEY,null);
        }
        return result;
    }

    /**
     * 账簿校验
     * @param orgPK 组织Id
     * @param objDepreUse 折旧用途
     * @return Map
     */
    private Map<String, Object> checkAsseBook(Object orgPK,Object objDepreUse){
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG,"");
        // With a depreciation use, the book for that use is selected; otherwise the organization's
        // main book is selected. setBillDataToModel repeats this choice.
        QFilter orgFilter = new QFilter("org", "=", orgPK);
        QFilter otherFilter;
        if(objDepreUse != null){
            DynamicObject dyDepreUse = (DynamicObject)objDepreUse;
            otherFilter = new QFilter("depreuse", "=", dyDepreUse.getPkValue());
        }else{
            otherFilter = new QFilter("ismainbook", "=", true);
        }
        QFilter[] filters = {orgFilter, otherFilter};
        String fields = Fa.join(",",new String[]{"curperiod","periodtype","depreuse","status",
                Fa.dot("periodtype","id")});
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache("fa_assetbook",
                fields,filters);
        if(assetBook == null){
            result.put(ERRMSG,ResManager.loadKDString("账簿不存在。",
                    "DepreSplitSetUpImportHandler_13","fi-fa-formplugin"));
            return result;
        }
        result.put(ASSETBOOKKEY,assetBook);
        return result;
    }

    /**
     * 会计期间校验
     * @param inputName 页面输入的期间名称
     * @param curNumber 当前会计期间编码
     * @param periodTypeId 期间类型ID
     * @return Map
     */
    private Map<String,Object> checkPeriodNum(String inputName, String curNumber,Long periodTypeId){
        Map<String, Object> result = new HashMap<>();
        result.put(ERRMSG,"");
        result.put(PERIODKEY,null);
        // The period is matched by name within the book's period type, because names alone may
        // repeat across period types.
        QFilter numFilter = new QFilter("name", "=", inputName);
        QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
        QFilter[] filters = {numFilter, periodTypeFilter};
        DynamicObject dyPeriod = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_PERIOD, "id,number", filters);
        if(null == dyPeriod){
            result.put(ERRMSG,String.format(ResManager.loadKDString("名称%s的会计期间不存在，请检查。",
                    "DepreSplitSetUpImportHandler_14","fi-fa-formplugin"),inputName));
        }else{
            // Both period numbers are parsed as longs and compared. With a current period of 15,
            // input 14 is rejected, while 15 or later is accepted.
            Long inputNumberL = dyPeriod.getLong("number");
            Long curNumberL = Long.valueOf(curNumber);
            if(inputNumberL < curNumberL){
                result.put(ERRMSG,String.format(ResManager.loadKDString("名称%s的会计期间不在生效期间内，请检查。",
                        "DepreSplitSetUpImportHandler_15",
                        "fi-fa-formplugin"),inputName));
                return result;
            }
            result.put(PERIODKEY,dyPeriod);
        }
        return result;
    }

    /**
     * 校验实物卡片
     */
    private Map<String,Object> checkAssetnum(String number, Long orgid) {
        final Map<String,Object> result = new HashMap<>();
        StringBuilder checkErrSB = new StringBuilder();

        // The card must carry the given number and belong to the given organization.
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter billNoFilter = new QFilter("number", "=", number);
        orgFilter.and(billNoFilter);
        QFilter[] realCardfilters = orgFilter.toArray();
        String realFields = Fa.join(",",new String[]{"number","assetname","headusedept","bizstatus",
                "headuseperson","storeplace","billstatus","org"});
        DynamicObject realCard = BusinessDataServiceHelper
                .loadSingleFromCache("fa_card_real", realFields,realCardfilters);
        if (realCard == null) {
            // Loaded only to show the organization's name in the message; an empty name is used if
            // it is not found.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
            String orgName = org == null ? "" : org.getString("name");
            checkErrSB.append(String.format(ResManager.loadKDString("核算组织 %1$s 下不存在资产编码为 %2$s 的实物卡片，请检查。",
                    "DepreSplitSetUpImportHandler_16",
                    "fi-fa-formplugin"), orgName, number)).append("\r\n");
            result.put(ERRMSG, checkErrSB.toString());
            return result;
        }
        result.put(REALCARDKEY,realCard);
        result.put(ERRMSG,"");
        return result;
    }

    /**
     * 校验核算维度是否存在
     */
    private Map<String ,Object> checkAssetDims(String number, Long orgid, Object depreusePk) {
        // Parses text such as "A:01,[2]B:02" into code and value pairs and checks each one in
        // turn. Every found dimension type is stored under its id so the usable-dimension step can
        // test it. The first failure returns the map with the error.
        final Map<String ,Object> retMap = new HashMap<>();
        Set<String> assetTypeNumber = new HashSet<>();
        String error;
        String dimNumber = "";
        String selectFields = "id,number,name,valuesource,assistanttype";
        String[] assetTypes;
        // Trim applies only to comma-separated input; a single pair is used as given.
        if (number.contains(",")) {
            assetTypes = number.trim().split(",");
        } else {
            assetTypes = new String[] { number };
        }
        retMap.put(ERRMSG,"");

        for (String item : assetTypes) {
            // Rejects malformed pairs and codes already seen in this row. Duplicates are compared
            // with their prefix kept, so "[2]A" and "A" count as different codes.
            error = checkAssetTypeFormat(item, assetTypeNumber);
            if(StringUtils.isNotEmpty(error)){
                retMap.put(ERRMSG,error);
                return retMap;
            }
            String[] subAssType = item.split(":");
            boolean isAssistantType = false;
            dimNumber = subAssType[0];
            if (dimNumber.startsWith(FLAG_ASSISTANT)) {
                dimNumber = dimNumber.substring(3);
                isAssistantType = true;
            }

            QFilter dimFilter = new QFilter("number", "=", dimNumber);
            // Dimension types whose valuetype is "3" are excluded from the lookup.
            QFilter vtFilter = new QFilter("valuetype", "!=", "3");
            DynamicObject dyAssetType = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSTACTTYPE,
                    selectFields, new QFilter[] { dimFilter, vtFilter });
            if (dyAssetType == null) {
                retMap.put(ERRMSG,String.format(ResManager.loadKDString("未查询到编码为%s的核算维度，请检查。",
                        "DepreSplitSetUpImportHandler_17", "fi-fa-formplugin"), subAssType[0]));
                return retMap;
            }

            QFilter subDimFilter = new QFilter("number", "=", subAssType[1]);
            DynamicObject dySubDimTable;
            // Auxiliary values are matched within the group of the dimension's auxiliary type, so
            // an unprefixed code is rejected if the type is auxiliary.
            if(isAssistantType) {
                DynamicObject dySubDim = dyAssetType.getDynamicObject("assistanttype");
                if(dySubDim == null){
                    retMap.put(ERRMSG,String.format(ResManager.loadKDString("编码为%s的核算维度值类型不是辅助资料或缺少辅助值来源，请检查。",
                            "DepreSplitSetUpImportHandler_26", "fi-fa-formplugin"), dimNumber));
                    return retMap;
                }
                QFilter assisFilter = new QFilter("group", "=", dySubDim.getPkValue());
                dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ASSISTANTDATADETAIL, "id",
                        new QFilter[] { subDimFilter, assisFilter });
            } else {
                if (dyAssetType.getDynamicObject("assistanttype") != null) {
                    retMap.put(ERRMSG,String.format(ResManager.loadKDString("编码为%s的核算维度值类型是辅助资料，请检查。",
                            "DepreSplitSetUpImportHandler_28", "fi-fa-formplugin"), dimNumber));
                    return retMap;
                }
                DynamicObject dySubDim = dyAssetType.getDynamicObject("valuesource");
                if(dySubDim == null){
                    retMap.put(ERRMSG,String.format(ResManager.loadKDString("编码为%s的核算维度值类型不是辅助资料且缺少值来源，请检查。",
                            "DepreSplitSetUpImportHandler_27", "fi-fa-formplugin"), dimNumber));
                    return retMap;
                }
                String subDimTable = dySubDim.getString("number");
                dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id",
                        new QFilter[] { subDimFilter });

                // For cost centers without department sharing, the cost center must belong to this
                // accounting organization. This branch records the error without returning, and
                // the check below then adds no second message.
                if(subDimTable.equals(BOS_COSTCENTER)){// 成本中心
                    // 校验是否部门分摊
                    boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharingByOrgId(orgid);
                    if(!departSharing){
                        QFilter costCenterFilter = new QFilter("accountorg", "=", orgid);
                        dySubDimTable = BusinessDataServiceHelper.loadSingleFromCache(subDimTable, "id",
                                new QFilter[] { subDimFilter,costCenterFilter });
                        if(null == dySubDimTable){
                            retMap.put(ERRMSG,String.format(ResManager.loadKDString("编码为%s的成本中心不是当前核算组织可用的成本中心,请检查。",
                                    "DepreSplitSetUpImportHandler_18", "fi-fa-formplugin"), subAssType[1]));
                        }
                    }
                }
            }

            // A missing value is reported only when no earlier message is set for it.
            if (null == dySubDimTable && StringUtils.isEmpty((String) retMap.get(ERRMSG))) {
                retMap.put(ERRMSG,String.format(ResManager.loadKDString("未查询到编码为%s的子核算维度，请检查。",
                        "DepreSplitSetUpImportHandler_19", "fi-fa-formplugin"), subAssType[1]));
                return retMap;
            }
            // Stored by id, the same string form that getAssTypeFilter returns.
            retMap.put(dyAssetType.getString("id"), dyAssetType);
        }

        // Each found dimension type must be in the usable set for this organization and
        // depreciation use; the first one not found ends the check with an error.
        Set<String> itemSet = getAssTypeFilter(orgid, depreusePk);
        Iterator<Map.Entry<String, Object>> iterator = retMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            // The error entry shares the map with the dimension records and is skipped.
            if(ERRMSG.equals(next.getKey())){
                continue;
            }
            if (!itemSet.contains(next.getKey())) {
                DynamicObject dyAssType = (DynamicObject) retMap.get(next.getKey());
                String name = dyAssType.getString("name");
                String code = dyAssType.getString("number");
                retMap.put(ERRMSG,String.format(ResManager.loadKDString("会计科目中未查询到名称为%1$s，编码为%2$s的可使用核算维度，请检查。",
                        "DepreSplitSetUpImportHandler_20", "fi-fa-formplugin"), name, code));
                return retMap;
            }
        }

        return retMap;
    }

    /**
     * 校验核算维度格式及维度编码是否重复
     */
    private String checkAssetTypeFormat(String number, Set<String> assetTypeNumber) {
        StringBuilder checkErrSB = new StringBuilder();
        String formatError = ResManager.loadKDString("折旧分摊维度数据格式错误，请按照给定格式填充。",
                "DepreSplitSetUpImportHandler_21", "fi-fa-formplugin");
        String repeatError = ResManager.loadKDString("折旧分摊维度编码重复，请检查。",
                "DepreSplitSetUpImportHandler_22", "fi-fa-formplugin");
        // "A:01" passes. "A" fails because it has no colon. "A:01:x" fails with three parts, and
        // "A:" fails because split drops the trailing empty part and leaves one.
        if (!number.contains(":")) {
            return checkErrSB.append(formatError).append("\r\n").toString();
        }
        String[] subAssetTypes = number.split(":");
        if (subAssetTypes == null || subAssetTypes.length != 2) {
            return checkErrSB.append(formatError).append("\r\n").toString();
        } else {
            // The set is shared across all pairs of one row, so "A:01,A:02" fails on the second
            // pair.
            if (assetTypeNumber.contains(subAssetTypes[0])) {
                return checkErrSB.append(repeatError).append("\r\n").toString();
            }
            assetTypeNumber.add(subAssetTypes[0]);
        }
        return "";
    }

    /**
     * 获取可使用的核算维度ID集合
     */
    private Set<String> getAssTypeFilter(long orgPk, Object depreusePk){
        IAppCache lessCache = AppCache.get("fa");
        // Example key: the prefix, then "-100|7" for organization id 100 and depreciation use 7.
        String cacheKey = KEY_FAVALIDDIMKEY + '-' + orgPk + '|'+ depreusePk;
        String cacheValues = lessCache.get(cacheKey, String.class);
        Set<String> allItems;
        // Empty or missing cache: queries the usable dimension type ids with FaDepreSplitUtil's
        // organization filter and caches them comma-joined. An empty result caches as empty and is
        // queried again next time.
        if(StringUtils.isEmpty(cacheValues)){
            List<QFilter> assTypeFilter = FaDepreSplitUtil.getAssTypeFilter(orgPk);
            DynamicObjectCollection assType = QueryServiceHelper.query(ENTITY_ASSTACTTYPE, "id", assTypeFilter.toArray(new QFilter[0]));
            allItems = assType.stream().map(v -> v.getString("id")).collect(Collectors.toSet());
            String values = Fa.join(allItems, ",");
            lessCache.put(cacheKey, values);
        }else {
            String[] caValues = cacheValues.split(",");
            // Ids stay as strings, matching dyAssetType.getString("id") in checkAssetDims.
            allItems = new HashSet<>(Arrays.asList(caValues));
        }
        return allItems;
    }

    /**
     * 校验部门属性
     * @param number 部门属性编码
     * @return String
     */
    private String checkOrgDuty(String number){
        String error = "";
        // Only existence by number is checked; the found duty record itself is not returned.
        QFilter numberFilter = new QFilter("number", "=", number);
        DynamicObject dyOrgDuty = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ORG_DUTY,
                "id", new QFilter[]{numberFilter});
        if(null == dyOrgDuty){
            error = String.format(ResManager.loadKDString("编号为%s的部门属性不存在，请检查。",
                    "DepreSplitSetUpImportHandler_23",
                    "fi-fa-formplugin"),number);
        }
        return error;
    }

    /**
     * Accepts 0 < percent <= 100 and adds only accepted values to percentList: 0 and 100.5 are
     * rejected, 100 is accepted. Text that is not a number makes new BigDecimal throw
     * NumberFormatException instead of returning an error.
     */
    private String checkPercent(String percent,List<BigDecimal> percentList){
        String error = "";
        BigDecimal bgPercent = new BigDecimal(percent);
        BigDecimal bgMaxPercent = new BigDecimal("100");
        if(bgPercent.compareTo(BigDecimal.ZERO) <= 0){
            error = ResManager.loadKDString("分摊比例不能小于等于0，请检查。",
                    "DepreSplitSetUpImportHandler_24", "fi-fa-formplugin");
        }else if(bgPercent.compareTo(bgMaxPercent) > 0){
            error = ResManager.loadKDString("分摊比例不能超过100，请检查。",
                    "DepreSplitSetUpImportHandler_25", "fi-fa-formplugin");
        }else{
            percentList.add(bgPercent);
        }
        return error;
    }

    /**
     * 从Map输入对象Map中读取指定number属性值
     * @param sourceData Map<String, Object>
     * @param prop 指定属性
     * @return number值
     */
    private String getNumber(Map<String, Object> sourceData,String prop) {
        // Callers check the field for null first, because a missing prop would fail inside
        // getPropSimpleValue.
        return getPropSimpleValue(sourceData,prop,"number");
    }

    /**
     * 获取指定简单属性的值。
     *     如折旧用途不为空，则property可传递 number 表示读取折旧用途编码
     * @param sourceData 输入源
     * @param prop 指定属性
     * @param property 属性
     * @return 属性值
     */
    private String getPropSimpleValue(Map<String, Object> sourceData,String prop,String property) {
        // Assumes the field value is a map; any other type throws ClassCastException, and a
        // missing prop throws NullPointerException.
        return (String) ((Map<String, Object>)sourceData.get(prop)).get(property);
    }

}
