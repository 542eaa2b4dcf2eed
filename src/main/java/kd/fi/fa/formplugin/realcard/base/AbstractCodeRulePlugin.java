/*
 * Form plugin for the "fa_card_real" bill that previews code-rule numbers in the bill number
 * field, tracks them in page caches across form events, and prepares save and submit operations
 * for the server-side number logic. On initialize, caches scoped by getClassName are built, and on
 * the page's first load the entity's rule count and the fields each rule depends on are recorded.
 * A new, copied or pushed bill gets a previewed number after data binding. Changes to related
 * fields or the main org first record a number to recycle and then read a new one.
 * beforeDoOperation copies cache state into operation variables and may blank the number, which
 * afterDoOperation puts back.
 */
package kd.fi.fa.formplugin.realcard.base;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ConditionEntryInfo;
import kd.bos.coderule.opplugin.pagecache.BillNoChangeCache;
import kd.bos.coderule.opplugin.pagecache.CodeRuleCache;
import kd.bos.coderule.opplugin.pagecache.MainOrgCache;
import kd.bos.coderule.opplugin.pagecache.PageCreateDataCache;
import kd.bos.coderule.opplugin.pagecache.PageLoadCache;
import kd.bos.coderule.opplugin.pagecache.RecycleCache;
import kd.bos.coderule.opplugin.pagecache.UseCodeRuleCache;
import kd.bos.coderule.opplugin.util.DynamicObjUtil;
import kd.bos.coderule.opplugin.util.FormViewUtil;
import kd.bos.coderule.opplugin.util.OrgUtil;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.util.CodeRuleSystemParam;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.CodeRulePluginUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class AbstractCodeRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(kd.bos.form.plugin.AbstractCodeRulePlugin.class);
    /**
     * Prefix for an operation-variable key; getSkipbillnovalidator appends getClassName, so with
     * the default name the key is "skipbillnovalidatorAbstractCodeRule".
     */
    public static final String SKIPBILLNOVALIDATOR = "skipbillnovalidator";
    private static final String SKIPBILLNOVALIDATOR_VALUE = "skipbillnovalidator_value";

    /**
     * Fixed entity id used both to load every code rule on first page load and to check in
     * checkUseCodeRuleCacheEnable whether the used rule is still listed.
     */
    private String getEntityId(){
        return "fa_card_real";
    }
    /**
     * Key of the operation variable that beforeDoOperation resets to "false" on every operation
     * and tagForOperation sets to "true" when it blanks the number.
     */
    protected String getSkipbillnovalidator() {
        return SKIPBILLNOVALIDATOR + getClassName();
    }

    /**
     * Key of the operation variable holding the number that tagForOperation blanked, read back in
     * afterDoOperation to restore the field.
     */
    protected String getSkipbillnovalidatorValue() {
        return SKIPBILLNOVALIDATOR_VALUE + getClassName();
    }

    private CodeRuleServiceImp codeRuleService = new CodeRuleServiceImp();
    /**
     * Current data package, type and number field name, reset by initData; they hold whatever the
     * last initData call read.
     */
    private DynamicObject dynamicObject;
    private MainEntityType mainEntityType;
    private String billNoField;
    /**
     * Set in afterBindData when the rule recodes on update and the bill already has a number; once
     * true, updateBillNo returns without reading a number.
     */
    private boolean isSettedNumber = false;
    /**
     * Each cache wraps the page cache under keys scoped by getClassName, so state survives between
     * requests of the same page while subclasses returning another name keep separate entries.
     */
    private BillNoChangeCache billChangeCache;
    private CodeRuleCache codeRuleCache;
    private MainOrgCache mainOrgCache;
    private PageLoadCache pageLoadCache;
    private RecycleCache recycleCache;
    private UseCodeRuleCache  useCodeRuleCache;
    private PageCreateDataCache pageCreateDataCache;

    @Override
    public void initialize() {
        billChangeCache = new BillNoChangeCache(getPageCache(), getClassName());
        codeRuleCache = new CodeRuleCache(getPageCache(), getClassName());
        mainOrgCache = new MainOrgCache(getPageCache(), getClassName());
        pageLoadCache = new PageLoadCache(getPageCache(), getClassName());
        recycleCache = new RecycleCache(getPageCache(), getClassName());
        useCodeRuleCache = new UseCodeRuleCache(getPageCache(), getClassName());
        pageCreateDataCache = new PageCreateDataCache(getPageCache(), getClassName());
        // Runs after the caches are built because it reads pageLoadCache and writes codeRuleCache.
        loadAllCodeRuleFieldCache();
    }

    /**
     * Scope name for the page-cache wrappers and operation-variable keys; overriding it separates
     * one plugin's cache entries from another's.
     */
    protected String getClassName() {
        return "AbstractCodeRule";
    }

    /**
     * 页面首次加载时，缓存该实体所有编码规则的数量，以及每个编码规则的组成字段和条件字段
     */
    private void loadAllCodeRuleFieldCache() {
        // The page-load flag makes the rule scan run once per page; later initialize calls on the
        // same page reuse the cached fields.
        if(pageLoadCache.isLoad()){
            return;
        }
        pageLoadCache.load();
        List<CodeRuleInfo> allCodeRuleByEntity = codeRuleService.getAllCodeRuleByEntity(getEntityId());

        // Rule count is stored as its decimal string, for example "3" when the entity has three
        // rules.
        codeRuleCache.saveCodeRuleNum(String.valueOf(allCodeRuleByEntity.size()));

        Map<String,Set<String>> relateFields = new HashMap<>();
        for (CodeRuleInfo codeRuleInfo : allCodeRuleByEntity) {
            for (CodeRuleEntryInfo codeRuleEntry : codeRuleInfo.getRuleEntry()) {
                if (StringUtils.isNotBlank(codeRuleEntry.getValueAtribute())) {
                    // Only the part before the first dot is kept, so a rule segment on
                    // "org.number" registers "org" and a change to the base field counts as
                    // related.
                    relateFields.computeIfAbsent(codeRuleInfo.getId(), s -> new HashSet<>()).add(codeRuleEntry.getValueAtribute().split("\\.")[0]);
                }
            }
            //编码规则条件中的字段也记为关联字段
            List<ConditionEntryInfo> conditionEntry = codeRuleInfo.getConditionEntry();
            if (conditionEntry != null && conditionEntry.size() > 0){
                for(ConditionEntryInfo entryInfo : conditionEntry){
                    String conditionPropKey = entryInfo.getProperty();
                    // Condition property keys are stored whole, without splitting on dots, in the
                    // same per-rule set as the segment fields.
                    relateFields.computeIfAbsent(codeRuleInfo.getId(), s -> new HashSet<>()).add(conditionPropKey);
                }
            }
        }
        // Map is keyed by rule id; recordRecycleBillNo and validateUpdateBillNo look up the
        // applicable rule's set in it.
        codeRuleCache.saveRelateFields(relateFields);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the entity declares a main org and the form has a
        // control for it.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String mainOrgKey = dataEntityType.getMainOrg();
        if (kd.bos.util.StringUtils.isNotEmpty(mainOrgKey)) {
            MainOrgEdit mainOrgEdit = this.getView().getControl(mainOrgKey);
            if (mainOrgEdit != null) {
                mainOrgEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Records the org selected before the user opens the picker, so afterBindData can tell
        // whether the org was replaced.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(fieldKey, getModel().getDataEntityType().getMainOrg())) {
            Object value = this.getModel().getValue(fieldKey);
            if (value != null) {
                mainOrgCache.save((DynamicObject) value);
            }
        }
    }

    /**
     * Only marks the page as new; the number is read later in afterBindData, when the bound data
     * package is available.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //标记为新建，绑定数据后再生成编号
        pageCreateDataCache.save();
    }

    /**
     * On every path the field's current value is cached as the baseline for change detection; a
     * number is read first only when validation passes and the applicable rule shows numbers on
     * new bills.
     */
    private void createNewNumber(){
        logger.info("[AbstractCodeRulePlugin]进入表单插件的初始化");
        this.initData();
        if (!this.validateCommon()){
            //数据需要在此处存本地缓存
            injectBillnoToPageCache();
            return;
        }
        CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
        if (codeRuleInfo != null && codeRuleInfo.getIsAddView()) {
            updateBillNo(codeRuleInfo);
            injectBillnoToPageCache();
            return;
        }
        injectBillnoToPageCache();
    }

    /**
     * Copied bills go through the same number preview as newly created ones.
     */
    public void afterCopyData(EventObject e) {
        this.createNewNumber();
    }


    /**
     * 根据当前数据包获取适用的编码规则
     */
    protected CodeRuleInfo getCodeRuleInfo() {
        // Returns null when no rule applies to the current data; callers check for this before
        // using the result.
        return CodeRulePluginUtil.getCodeRuleInfoByDynamicObj(this.dynamicObject);
    }

    /**
     * 缓存当前的编号，用于判断编号是否被用户修改
     */
    private void injectBillnoToPageCache() {
        // Without a number field on the entity there is nothing to cache.
        if (StringUtils.isBlank(this.getBillNoField()) || this.mainEntityType.getProperty(this.getBillNoField()) == null) {
            return;
        }
        String billno = this.dynamicObject.getString(this.getBillNoField());
        if (StringUtils.isNotEmpty(billno)) {
            // This baseline is what billChangeCache.isChange compares against in beforeDoOperation
            // and clearBillNoIfOperateError to tell whether the user edited the number.
            billChangeCache.saveValue(billno);
        } else {
            billChangeCache.saveEmpty();
        }

    }

    /**
     * 初始化DynamicObject等基本数据对象
     */
    private void initData() {
        // A KDException while reading the model is logged and turned into a business exception
        // whose message asks the user to reopen the page.
        try {
            this.dynamicObject = this.getModel().getDataEntity();
            this.mainEntityType = (MainEntityType) this.dynamicObject.getDataEntityType();
            this.billNoField = DynamicObjUtil.getNumField(this.mainEntityType);
        } catch (KDException e) {
            logger.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("页面未初始化, 请关注页面打开时的错误提示信息, 并重新打开页面。","AbstractCodeRulePlugin_0","fi-fa-formplugin"));
        }
    }
    /**
     * validateCommon：单据编号字段不为空；如果是导入单据数据则不生成编号
     */
    private boolean validateCommon(){
        codeRuleCache.isHave();
        // Returns false when the entity has no number field or the named property is missing from
        // its type.
        if ((StringUtils.isBlank(this.getBillNoField()) || this.mainEntityType.getProperty(this.getBillNoField()) == null)) {
            return false;
        }

        // Imported bills return false, so no number is previewed, recycled or re-read for them.
        if (this.getModel() instanceof IBillModel) {
            IBillModel billModel = (IBillModel) this.getModel();
            if (billModel.isFromImport()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 单据数据包编号字段
     */
    protected String getBillNoField() {
        return this.billNoField;
    }

    /**
     * 调用服务接口，在表单上显示预占的编号
     */
    public void updateBillNo(CodeRuleInfo codeRuleInfo) {
        //修改时重新编码且已有编号时，不再预读编号
        if (isSettedNumber) {
            return;
        }

        // 本次预读取的编码
        String readNumber = null;
        // The validate-number error code shows its message and returns with the view and caches
        // untouched; every other error code, including the length error after its tip, is rethrown
        // with the same error code.
        try {
            logger.info("[AbstractCodeRulePlugin]调用服务预读编号");
            readNumber = CodeRuleServiceHelper.readNumber(codeRuleInfo,this.dynamicObject);
        } catch (KDException e) {
            if ("CodeRule_Specific_PageCacheKey_propertiesMap".equals(e.getErrorCode().getCode())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码长度不对,不能生成校验码","AbstractCodeRulePlugin_1","fi-fa-formplugin"));
            }
            if ("ERRCODE_CODERULE_VALIDATE_NUMBER".equals(e.getErrorCode().getCode())) {
                this.getView().showTipNotification(e.getErrorCode().getMessage());
                return;
            }
            throw new KDException(e.getErrorCode(), new Object[0]);
        }
        // Marks that a rule produced the shown number and which one, which beforeDoOperation,
        // validateBillStateForCodeRule and clearBillNoIfOperateError read.
        useCodeRuleCache.tagForUseCodeRule();
        useCodeRuleCache.saveUsedCodeRuleId(codeRuleInfo.getId());
        updateViewForBillNo(readNumber);
    }

    protected void updateViewForBillNo(String readNumber) {
        // A system parameter chooses between a plain setValue and the init-wrapped write below.
        if (CodeRuleSystemParam.getMcParam("abstract_coderule_plugin.update_view_for_billno")) {
            this.getModel().setValue(this.getBillNoField(), readNumber);
        } else {
            // 为了不触发数据的脏标记而这么写
            this.getModel().beginInit();
            this.getModel().setValue(this.getBillNoField(), readNumber);
            this.getModel().endInit();
            this.getView().updateView(this.getBillNoField());
        }
    }

    /**
     * 加载数据后缓存当前的编号
     */
    @Override
    public void afterLoadData(EventObject e) {
        // Loaded bills cache their stored number as the baseline, so an unchanged number is not
        // treated as user-edited.
        this.initData();
        this.injectBillnoToPageCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        //新建
        if (pageCreateDataCache.isCreate()) {
            logger.info("[AbstractCodeRulePlugin]新建流程");
            // The dirty flag is saved and restored around the preview, so a number shown on a new
            // bill does not make the form count as modified.
            boolean dataChanged = this.getModel().getDataChanged();
            this.createNewNumber();
            this.getModel().setDataChanged(dataChanged);
            // Clearing the creation mark keeps a later bind of the same page from reading another
            // number.
            pageCreateDataCache.clear();
        }
        // Pushed data not yet loaded from the database also gets a previewed number, with the
        // dirty flag preserved the same way.
        boolean pushChanged = getModel().getDataEntity().getDataEntityState().isPushChanged();
        boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
        //下推时，需要读取编码
        if (pushChanged && !fromDatabase) {
            logger.info("[AbstractCodeRulePlugin]下推流程");
            boolean dataChanged = this.getModel().getDataChanged();
            this.createNewNumber();
            this.getModel().setDataChanged(dataChanged);
        }

        this.initData();
        if (!this.validateCommon()) {
            return;
        }

        // A non-empty cached org means beforeF7Select ran; if the bound org now differs, the new
        // id is cached, the number field is unlocked and its tips cleared, and the rule is marked
        // unused, so beforeDoOperation will not blank the number.
        String orgObjId = mainOrgCache.get();
        if(kd.bos.util.StringUtils.isNotEmpty(orgObjId)){
            String mainOrg = this.getModel().getDataEntityType().getMainOrg();
            if (kd.bos.util.StringUtils.isNotEmpty(mainOrg)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue(mainOrg);
                if (org != null) {
                    String newOrgObjId = org.getPkValue().toString();
                    if(!StringUtils.equals(orgObjId, newOrgObjId)){
                        mainOrgCache.save(newOrgObjId);
                        this.getView().setEnable(Boolean.TRUE, this.getBillNoField());
                        FormViewUtil.clearEmptyTips(this.getView(), this.getBillNoField());
                        FormViewUtil.clearLockEmptyTips(this.getView(), this.getBillNoField());
                        //将编码置为未使用
                        useCodeRuleCache.tagForUnUseCodeRule();
                    }
                }
            }
        }

        CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
        if (codeRuleInfo != null) {
            // The field is enabled only when the rule allows edits, and the tips are refreshed for
            // the rule in force.
            this.getView().setEnable(codeRuleInfo.getIsModifiable(), this.getBillNoField());
            FormViewUtil.updateEmptyTips(this.getView(), this.getBillNoField());
            FormViewUtil.updateLockEmptyTips(this.getView(), this.getBillNoField());
            useCodeRuleCache.tagForUseCodeRule();
            useCodeRuleCache.saveUsedCodeRuleId(codeRuleInfo.getId());
            // For a rule that recodes on update where the bill already has a number,
            // isSettedNumber stops later property changes from reading a replacement number.
            if ((codeRuleInfo.isUpdateRecover() && StringUtils.isNotBlank(this.dynamicObject.getString(this.getBillNoField())))) {
                logger.info("[CodeRulePlugin]当前情况修改时重新编码并且编码不为空 ");
                isSettedNumber = true;
                return;
            }
        }

    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Runs before the value changes, so recordRecycleBillNo still sees the old number and can
        // keep it for recycling.
        this.initData();
        if (!this.validateCommon()) {
            return;
        }
        //分录属性变化，不进行回收
        if (e.getProperty().getParent() instanceof EntryProp) {
            return;
        }
        this.recordRecycleBillNo(e.getProperty().getName());
    }

    /**
     * Records the old number when the number field itself changes, when a field related to the
     * applicable rule changes and that rule recodes on update, or when the main org changes to a
     * non-blank org.
     */
    private void recordRecycleBillNo(String propertyName) {
        if (propertyName.equals(getBillNoField())) {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
            if (codeRuleInfo == null) {
                return;
            }
            recordRecycleNumber(codeRuleInfo);
            return;
        }
        Map<String, Set<String>> codeRuleFieldsMap = codeRuleCache.getRelateFields();
        if (!CollectionUtils.isEmpty(codeRuleFieldsMap)) {
            // The union over all rules is a quick first check; only if the property appears there
            // is the applicable rule's own set consulted.
            Set<String> propSetAll = codeRuleFieldsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (propSetAll.contains(propertyName)) {
                CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
                if (codeRuleInfo == null) {
                    return;
                }
                Set<String> propSet = codeRuleFieldsMap.get(codeRuleInfo.getId());
                if (codeRuleInfo.isUpdateRecover() && !CollectionUtils.isEmpty(propSet) && propSet.contains(propertyName)) {
                    logger.info("[CodeRulePlugin]发现编码的组成属性发生了变化");
                    recordRecycleNumber(codeRuleInfo);
                    return;
                }
            }
        }
        //主业务组织发生变化
        if (propertyName.equals(this.mainEntityType.getMainOrg()) && StringUtils.isNotBlank(OrgUtil.getMainOrgId(this.dynamicObject, this.mainEntityType.getMainOrg()))) {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
            if (codeRuleInfo == null) {
                return;
            }
            logger.info("[CodeRulePlugin]发现主业务组织属性发生变化");
            recordRecycleNumber(codeRuleInfo);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (!this.validateCommon()) {
            return;
        }

        if (e.getProperty().getParent() instanceof EntryProp) {
            return;
        }

        // validateUpdateBillNo decides whether this change should produce a new number.
        if (validateUpdateBillNo(e.getProperty().getName())) {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
            // 开启参数时，未保存且新增时不显示编号的单据不重新生成编号
            if (CodeRuleSystemParam.getMcParam("abstract_coderule_plugin.propertyChanged") && !this.dynamicObject.getDataEntityState().getFromDatabase() && !codeRuleInfo.getIsAddView()) {
                return;
            }
            // 是否已保存过
            boolean hasSaved = this.dynamicObject.getDataEntityState().getFromDatabase();
            if (!hasSaved || (hasSaved && codeRuleInfo != null && codeRuleInfo.isUpdateRecover())) {
                updateBillNo(codeRuleInfo);
                injectBillnoToPageCache();
            }
        }
    }

    /**
     * A change to the number field itself never triggers a new read; for a related field the bill
     * must be in ADDNEW status or the rule must recode on update, and a main org change needs a
     * non-blank org and an applicable rule.
     */
    private boolean validateUpdateBillNo(String propertyName) {
        if (propertyName.equals(getBillNoField())) {
            return false;
        }
        Map<String, Set<String>> codeRuleFieldsMap = codeRuleCache.getRelateFields();
        if (!CollectionUtils.isEmpty(codeRuleFieldsMap)) {
            Set<String> propSetAll = codeRuleFieldsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            if (propSetAll.contains(propertyName)) {
                CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
                if (codeRuleInfo == null) {
                    return false;
                }
                Set<String> propSet = codeRuleFieldsMap.get(codeRuleInfo.getId());

                //当前为“新建单据”，可以修改属性
                if (!CollectionUtils.isEmpty(propSet) && propSet.contains(propertyName)&& this.getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
                    logger.info("[CodeRulePlugin]当前是新增单据, 发现编码的组成属性发生了变化");
                    return true;
                }

                if (codeRuleInfo.isUpdateRecover() && !CollectionUtils.isEmpty(propSet) && propSet.contains(propertyName)) {
                    logger.info("[CodeRulePlugin]发现编码的组成属性发生了变化");
                    return true;
                }
            }
        }
        //主业务组织发生变化
        if (propertyName.equals(this.mainEntityType.getMainOrg()) && StringUtils.isNotBlank(OrgUtil.getMainOrgId(this.dynamicObject, this.mainEntityType.getMainOrg()))) {
            CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
            if (codeRuleInfo == null) {
                return false;
            }
            logger.info("[CodeRulePlugin]发现主业务组织属性发生变化");
            return true;
        }
        return false;
    }

    /**
     * Only saved bills with a number record one, and only while the recycle cache is empty; if a
     * bill saved as "A" has its org changed and then another related field, "A" stays the recorded
     * value.
     */
    private void recordRecycleNumber(CodeRuleInfo codeRuleInfo) {
        boolean fromDatabase = this.dynamicObject.getDataEntityState().getFromDatabase();
        if (fromDatabase && this.recycleCache.isEmpty() && StringUtils.isNotBlank(this.dynamicObject.getString(this.getBillNoField()))) {
            this.recycleCache.saveRecycleNumberAndDynamicObj(this.dynamicObject.getString(this.getBillNoField()), DynamicObjUtil.getSimpleDynamicObject(codeRuleInfo, this.dynamicObject));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Cancels the operation when the rule used for the shown number is no longer listed for
        // the entity.
        if(!validateBillStateForCodeRule()){
            args.setCancel(true);
            return;
        }
        FormOperate operate = (FormOperate)args.getSource();
        // Resetting the flag to "false" first means a "true" from an earlier operation is not seen
        // by this one.
        operate.getOption().setVariableValue(this.getSkipbillnovalidator(), String.valueOf(false));
        // Only "save" and "submit" go on to the cache transfer and blanking below.
        if(!validateOperateKey(operate.getType())){
            return;
        }
        logger.info("[AbstractCodeRulePlugin][beforeDoOperation]当前操作类型符合校验");
        this.initData();
        // Passes the recorded recycle number and the shown number to the operation option, where
        // billChangeCache.isChange can compare them with the baseline.
        recycleCache.convertPageCacheToOperate(operate.getOption());
        //将编号放在variant中
        if (StringUtils.isNotEmpty(this.getBillNoField())) {
            billChangeCache.convertPageCacheToOperate(operate.getOption(), this.dynamicObject.getString(this.getBillNoField()));
        }

        // Blanking happens only when a rule produced the number, the user did not edit it, and the
        // bill is not from the database.
        if(!useCodeRuleCache.checkUseCodceRule()){
            return;
        }
        logger.info("[AbstractCodeRulePlugin][beforeDoOperation]表单插件有调用到编码规则生成编号");

        if(billChangeCache.isChange(operate.getOption())){
            return;
        }
        logger.info("[AbstractCodeRulePlugin][beforeDoOperation]表单插件生成的编号用户未修改");

        //是否来自数据库
        boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
        if (fromDatabase) {
            return;
        }
        logger.info("[AbstractCodeRulePlugin][beforeDoOperation]标记标签及设置编号空值");
        tagForOperation(operate);
    }

    private boolean validateBillStateForCodeRule(){
        // With the system parameter off this check always passes.
        if(!CodeRuleSystemParam.getMcParam("abstract_coderule_plugin.validate_bill_state_for_coderule")){
            return true;
        }
        initData();
        boolean useFlag = useCodeRuleCache.checkUseCodceRule();
        String usedCodeRuleId = useCodeRuleCache.getUsedCodeRuleId();

        // A bill whose number came from no rule is never blocked.
        if (useFlag && !checkUseCodeRuleCacheEnable(usedCodeRuleId)){
            getView().showErrorNotification(ResManager.loadKDString("编码规则已禁用，请先启用对应的编码规则再进行操作。","AbstractCodeRulePlugin_2","fi-fa-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 检查单据状态时，检查编码规则是否被禁用
     * @return boolean  true:编码规则已启用；false：编码规则被禁用
     */
    private boolean checkUseCodeRuleCacheEnable(String codeRuleId) {
        // A rule counts as enabled when its id appears in the list returned for the entity; no
        // match gives false.
        String entityId = getEntityId();
        List<CodeRuleInfo> enableCodeRuleInfo = codeRuleService.getAllCodeRuleByEntity(entityId);
        boolean isEnable = false;
        for (CodeRuleInfo codeRuleInfo : enableCodeRuleInfo) {
            if (codeRuleId.equals(codeRuleInfo.getId())) {
                isEnable = true;
                break;
            }
        }
        return isEnable;
    }

    protected void tagForOperation(FormOperate operate) {
        // The shown number is saved under the value key before the field is emptied, and the flag
        // is set to "true" so afterDoOperation knows to restore it.
        operate.getOption().setVariableValue(this.getSkipbillnovalidatorValue(), (String) this.getModel().getValue(this.getBillNoField()));
        operate.getOption().setVariableValue(this.getSkipbillnovalidator(), String.valueOf(true));
        boolean dataChanged = this.getModel().getDataChanged();
        //设置为空不会触发单据状态的变化
        this.getModel().setValue(this.getBillNoField(), "");
        // Restoring the earlier dirty flag keeps the blanking from changing the form's modified
        // state.
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // Recycle state is dropped only after a successful save or submit; a failed one keeps the
        // recorded number for the next attempt.
        if(validateOperateKey(formOperate.getType()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()){
            logger.info("[AbstractCodeRulePlugin][afterDoOperation]移除需要回收编号的标记");
            recycleCache.clear();
        }

        if(StringUtils.isNotBlank(this.getBillNoField())) {
            this.getView().updateView(this.getBillNoField());
        }

        FormOperate operate = (FormOperate)args.getSource();
        String skipBillnoValidator = this.getSkipbillnovalidator();
        // If this operation blanked the number and the field is still empty afterwards, the saved
        // number is put back; for example, a preview "X" blanked before a failed save shows "X"
        // again.
        boolean haveSkipbillnoValidator = operate.getOption().tryGetVariableValue(skipBillnoValidator, new RefObject());
        if (haveSkipbillnoValidator &&
                operate.getOption().getVariableValue(skipBillnoValidator).equals(String.valueOf(true)) &&
                this.getModel().getValue(this.getBillNoField()).toString().equals("")
        ) {
            logger.info("[AbstractCodeRulePlugin][afterDoOperation]还原被设置为空的编号");
            boolean dataChanged = this.getModel().getDataChanged();
            this.getModel().setValue(this.getBillNoField(), operate.getOption().getVariableValue(this.getSkipbillnovalidatorValue()));
            this.getModel().setDataChanged(dataChanged);
        }

        // Only save and submit can trigger the error-time clearing below.
        if(validateOperateKey(formOperate.getType())) {
            clearBillNoIfOperateError(args);
        }
    }

    /**
     * Only "save" and "submit" count; subclasses can override to include other operation types.
     */
    protected boolean validateOperateKey(String operateKey){
        return StringUtils.equals("save", operateKey) || StringUtils.equals("submit", operateKey);
    }

    /**
     * 如果生成编号的校验器保存或提交不通过，则清空当前显示的编号。
     */
    private void clearBillNoIfOperateError(AfterDoOperationEventArgs args) {
        // With the system parameter off, a failed operation leaves the shown number as it is.
        if(!CodeRuleSystemParam.getMcParam("abstract_coderule_plugin.clear_billno_if_operate_error")){
            return;
        }
        this.initData();
        boolean fromDatabase = this.dynamicObject.getDataEntityState().getFromDatabase();
        FormOperate formOperate = (FormOperate) args.getSource();
        //提交、保存操作不成功
        boolean operateStatusFlag = validateOperateKey(formOperate.getType()) && args.getOperationResult() != null && !args.getOperationResult().isSuccess();
        boolean useCodeRuleFlag = useCodeRuleCache.checkUseCodceRule();
        // Clearing applies only to unsaved bills whose save or submit failed and whose number came
        // from a rule.
        if (fromDatabase || !operateStatusFlag || !useCodeRuleFlag) {
            return;
        }
        CodeRuleInfo codeRuleInfo = getCodeRuleInfo();
        if(codeRuleInfo == null){
            return;
        }
        Boolean isAddView = codeRuleInfo.getIsAddView();
        Boolean isModifiable = codeRuleInfo.getIsModifiable();
        boolean billChangeFlag = billChangeCache.isChange(formOperate.getOption());
        // A rule that hides numbers on new bills has its number cleared after a failure when the
        // field is locked, or when it is editable but the user left the number unchanged; a number
        // the user typed is kept.
        if (!isAddView && !isModifiable) {
            updateViewForBillNo("");
        }
        if (!isAddView && isModifiable && !billChangeFlag) {
            updateViewForBillNo("");
        }
    }
}
