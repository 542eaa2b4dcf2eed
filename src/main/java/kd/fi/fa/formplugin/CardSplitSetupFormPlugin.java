/*
 * Builds a card split setup form whose entry grid gets one factor column per assistant type found
 * in the split setups and split schemas for the cards and depreciation use passed in as custom
 * parameters. On its first call, getEntityType collects the types with duplicates removed and
 * turns them into DSField entries keyed basedataN or assistantN. It rebuilds the entity and grid
 * from them and stores the list as JSON under DS_FIELDS in the page cache; later calls rebuild the
 * entity from that JSON. afterCreateNewData reads DS_FIELDS, so getEntityType must have run first.
 * It then fills rows from the split setups and fills the remaining empty factor cells from the
 * financial and real cards through the schema mapping.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depretask.DepreSplitDetailUtils;
import kd.fi.fa.common.util.Fa;

/**
 卡片分摊设置表单插件
 */
public class CardSplitSetupFormPlugin extends AbstractDepreSplitSetUpForm {

    // 表单缓存key，表单初始化标识
    private static final String CACHE_INIT = "cache_init";
    // 业务实体名称
    private static final String KEY_ENTITY_NAME = "fa_card_split_setup";
    // 分摊要素分录标识
    private static final String KEY_ENTRY = "assentry";

    // 系统字段 KEY_ENTRY.orgduty
    private static final String FIELD_ORG_DUTY = "orgduty";
    // 系统字段 KEY_ENTRY.percent
    private static final String FIELD_PERCENT = "percent";
    // 系统字段 KEY_ENTRY.beginperiod
    private static final String FIELD_BEGIN_PERIOD = "beginperiod";
    // 系统字段 KEY_ENTRY.status
    private static final String FIELD_STATUS = "status";



    /**
     * Has an empty body and does not call the inherited handler, so nothing is done before a
     * lookup opens in this form.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }


    /**
     * 获取原始实体元数据事件
     *
     * @param e 参数对象
     */
    public void getEntityType(GetEntityTypeEventArgs e) {

        // The flag is written on the first call and stays in the page cache, so only that call
        // queries data; every later call takes the else branch and rebuilds from the cached
        // DS_FIELDS JSON.
        String initObj = getPageCache().get(CACHE_INIT);
        if (initObj == null) {
            // 标记表单已初始化
            getPageCache().put(CACHE_INIT, "true");
            // 原始实体类型
            MainEntityType entityType = e.getOriginalEntityType();
            // 查询卡片分摊设置档
            List<DynamicObject> splitSetupList = queryDepreSplitSetup();

            FormShowParameter param = this.getView().getFormShowParameter();
            // 组织ID
            String orgIdStr = (String) param.getCustomParam("orgId");
            // The orgId and depreUseId custom parameters must be numeric strings; a missing or
            // non-numeric value makes parseLong throw NumberFormatException.
            long orgId = Long.parseLong(orgIdStr);
            // 折旧类型ID
            String depreUseIdStr = (String) param.getCustomParam("depreUseId");
            long depreUseId = Long.parseLong(depreUseIdStr);
            // 查询卡片分摊方案档
            Map<DynamicObject, String> splitSchemaMap = DepreSplitDetailUtils.queryDepreSplitSchema(orgId, depreUseId);
            // With no setups and no schemas, the entity type is left as it is and DS_FIELDS is
            // never written; CACHE_INIT is already set, so later calls find no DS_FIELDS and do
            // nothing.
            if (splitSetupList == null && splitSchemaMap == null) {
                // 查询不到分摊设置档和分摊方案档
                return;
            }
            // The list keeps first-seen order, and that order decides both the column order and
            // the basedataN or assistantN numbering; the id set drives the duplicate checks.
            List<DynamicObject> assTypeList = new ArrayList<>();
            Set<Long> assTypeIdSet = new HashSet<>(16);
            // 分摊设置档优先处理
            if (splitSetupList != null) {
                for (DynamicObject splitSetup : splitSetupList) {
                    DynamicObjectCollection assTypesEntries = splitSetup.getDynamicObjectCollection("asstypes");
                    for (DynamicObject assTypeEntry : assTypesEntries) {
                        DynamicObject assType = assTypeEntry.getDynamicObject("fbasedataid");
                        long id = assType.getLong("id");
                        // 过滤重复数据
                        if (assTypeIdSet.contains(id)) {
                            continue;
                        }
                        assTypeList.add(assType);
                        assTypeIdSet.add(id);
                    }
                }
            }
            // Schema types are appended after the setup types and skipped when a setup already
            // supplied the same id; for example, setup ids 10 and 20 with schema ids 20 and 30
            // give the list 10, 20, 30.
            if (splitSchemaMap != null) {
                Set<DynamicObject> keySet = splitSchemaMap.keySet();
                for (DynamicObject dyn : keySet) {
                    long id = dyn.getLong("id");
                    // 过滤重复数据
                    if (assTypeIdSet.contains(id)) {
                        continue;
                    }
                    assTypeList.add(dyn);
                }
            }
            List<DSField> dsFields = parseDsFields(assTypeList);
            // The true flag sends the new grid columns to the client, which only this first load
            // does.
            reBuildModelAndGrid(dsFields, entityType, true);
            // 用pageCache保存因子字段信息
            getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(dsFields));
            // 返回新实体
            e.setNewEntityType(entityType);
        } else {
            // Later calls still apply the cached factor fields to the fresh original entity type,
            // so the model knows the dynamic columns, but they pass false so the client grid is
            // not redrawn.
            if (getPageCache().get(DS_FIELDS) != null) {
                List<DSField> dsFields = SerializationUtils.fromJsonStringToList(getPageCache().get(DS_FIELDS), DSField.class);
                // 原始实体类型
                MainEntityType entityType = e.getOriginalEntityType();
                reBuildModelAndGrid(dsFields, entityType, false);
                // 返回新实体
                e.setNewEntityType(entityType);
            }

        }
    }

    /**
     * 新建数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 查询卡片分摊设置档
        List<DynamicObject> splitSetupList = queryDepreSplitSetup();

        FormShowParameter param = this.getView().getFormShowParameter();
        // 组织ID
        String orgIdStr = (String) param.getCustomParam("orgId");
        long orgId = Long.parseLong(orgIdStr);
        // 折旧类型ID
        String depreUseIdStr = (String) param.getCustomParam("depreUseId");
        long depreUseId = Long.parseLong(depreUseIdStr);
        // 查询卡片分摊方案档
        Map<DynamicObject, String> splitSchemaMap = DepreSplitDetailUtils.queryDepreSplitSchema(orgId, depreUseId);
        // With nothing to split, every preset factor column is hidden and no rows are filled.
        if (splitSetupList == null && splitSchemaMap == null) {// 不需要显示分摊
            hideAllPreField();
            return;
        }

        // Relies on the DS_FIELDS JSON that getEntityType stored on the first load.
        List<DSField> dsFields = SerializationUtils.fromJsonStringToList(getPageCache().get(DS_FIELDS), DSField.class);

        // Maps each factor's entity id, a basedata entity number or an assistant type id, to its
        // generated column key; if two fields share an entity id, the last one wins.
        Map<String, String> assFieldKeys = new HashMap<>(dsFields.size());
        for (DSField ds : dsFields) {
            assFieldKeys.put(ds.getEntityId(), ds.getFieldKey());
        }

        // Setup rows are written first and replace the entry; the schema fill then only sets cells
        // that are still empty, so values from the setups are kept.
        fillSplitSetupAss(splitSetupList, assFieldKeys);
        fillSplitSchemaAss(splitSchemaMap, assFieldKeys);
    }

    /**
     * 从卡片分摊设置档填充数据
     */
    private void fillSplitSetupAss(List<DynamicObject> splitSetupList, Map<String, String> assFieldKeys) {
        if (splitSetupList == null) {
            return;
        }
        // The row index runs across all setups: every assentry row of every setup becomes one form
        // row, so setups with 2 and 3 rows fill rows 0 to 4 in begin period order.
        int index = 0;
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // 删除所有行
        model.deleteEntryData(KEY_ENTRY);
        // The rows are created in one batch between beginInit and endInit, with all values
        // gathered in the TableValueSetter by row index.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject splitSetup : splitSetupList) {
            DynamicObject beginPeriod = splitSetup.getDynamicObject("beginperiod");
            String status = splitSetup.getString("status");

            DynamicObjectCollection entry = splitSetup.getDynamicObjectCollection("assentry");
            for (DynamicObject row : entry) {
                DynamicObject orgDuty = row.getDynamicObject("orgduty");
                BigDecimal percent = row.getBigDecimal("percent");
                DynamicObjectCollection subEntry = row.getDynamicObjectCollection("asssubentry");
                for (DynamicObject subRow : subEntry) {
                    String assType = subRow.getString("asstype");
                    long assId = subRow.getLong("assid");
                    // Each sub-entry row writes its assid into the column whose key assFieldKeys
                    // gives for that row's asstype.
                    vs.set(assFieldKeys.get(assType), assId, index);
                }
                vs.set(FIELD_ORG_DUTY, orgDuty.getPkValue(), index);
                vs.set(FIELD_PERCENT, percent, index);
                vs.set(FIELD_BEGIN_PERIOD, beginPeriod.getPkValue(), index);
                vs.set(FIELD_STATUS, status, index);
                index++;
            }
        }
        model.batchCreateNewEntryRow(KEY_ENTRY, vs);
        model.endInit();
    }

    /**
     * 从卡片分摊方案档填充数据
     */
    private void fillSplitSchemaAss(Map<DynamicObject, String> splitSchemaMap, Map<String, String> assFieldKeys) {
        if (splitSchemaMap == null) {
            return;
        }
        // 获取财务卡片
        FormShowParameter param = this.getView().getFormShowParameter();
        // A finCardId custom parameter is required; the real card is then reached through the
        // financial card's realcard reference.
        String finCardIdStr = (String) param.getCustomParam("finCardId");
        long finCardId = Long.parseLong(finCardIdStr);
        DynamicObject finCard = BusinessDataServiceHelper.loadSingleFromCache(finCardId, "fa_card_fin");
        // 实物卡片
        long realCardId = finCard.getDynamicObject("realcard").getLong("id");
        DynamicObject realCard = BusinessDataServiceHelper.loadSingleFromCache(realCardId, "fa_card_real");
        DynamicObjectCollection entry = this.getModel().getEntryEntity(KEY_ENTRY);
        // 将map<DynamicObject, String>转换成方便使用的格式map<字段标识, 映射的字段信息>
        Map<String, String> assMap = formatSplitSchemaMap(splitSchemaMap);
        // An empty entry means no setup rows were written, so a single default row is built from
        // the cards with a 100 percent share, and the org duty, begin period and status columns
        // are hidden.
        if (entry.isEmpty()) {
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY, 1);
            // 给分录填数据
            fillEntryRowSchemeAss(assMap, assFieldKeys, realCard, finCard, 0);
            // 设置默认分摊的比例为100
            this.getModel().setValue(FIELD_PERCENT, new BigDecimal("100"), 0);
            this.getView().setVisible(false, FIELD_ORG_DUTY, FIELD_BEGIN_PERIOD, FIELD_STATUS);
        } else {
            // Otherwise each existing row gets only its empty factor cells filled from the cards.
            for (int i = 0; i < entry.size(); i++) {
                // 给分录填数据
                fillEntryRowSchemeAss(assMap, assFieldKeys, realCard, finCard, i);
            }
        }
    }

    /**
     * 用卡片数据填充分录字段
     */
    private void fillEntryRowSchemeAss(Map<String, String> assMap, Map<String, String> assFieldKeys, DynamicObject realCard, DynamicObject finCard, int index) {
        Set<Map.Entry<String, String>> entries = assMap.entrySet();

        for (Map.Entry<String, String> entry : entries) {
            String assKey = entry.getKey();
            // 动态表单的字段
            String entryFieldKey = assFieldKeys.get(assKey);
            // 如：realcard.assetclass
            String cardFieldKey = entry.getValue();
            // A cell that already holds a value, for example one written from a setup, is left
            // unchanged.
            Object value = this.getModel().getValue(entryFieldKey, index);
            if (value == null) {
                // The mapped key must have the form card.property, for example
                // realcard.assetclass, which splits into cardType realcard and prop assetclass; a
                // key without a dot leaves split[1] out of range.
                String[] split = cardFieldKey.split("\\.");
                String cardType = split[0];
                String prop = split[1];
                Set<String> realCardProps = getEntityProperties(realCard);// 实物卡片实体的属性
                Set<String> finCardProps = getEntityProperties(finCard);// 财务卡片实体的属性
                // The property is read only if the card's entity type declares it; only
                // DynamicObject values are written, as their id, and any other value leaves the
                // cell empty.
                if ("realcard".equals(cardType) && realCardProps.contains(prop)) {
                    value = realCard.get(prop);
                } else if ("fincard".equals(cardType) && finCardProps.contains(prop)) {
                    value = finCard.get(prop);
                }
                if (value instanceof DynamicObject) {
                    long id = ((DynamicObject) value).getLong("id");
                    this.getModel().setValue(entryFieldKey, id, index);
                }
            }

        }
    }

    /**
     * 将map<DynamicObject, String>转换成方便使用的格式map<字段标识, 映射的字段信息>
     */
    private Map<String, String> formatSplitSchemaMap(Map<DynamicObject, String> splitSchemaMap) {
        // Keys match the entity ids that parseDsFields uses: basedata types use the value source
        // number and assistant types use the assistant type id, so the keys can be looked up in
        // assFieldKeys. Other value types are dropped.
        Map<String, String> assMap = new HashMap<>(splitSchemaMap.size());
        for (Map.Entry<DynamicObject, String> entry : splitSchemaMap.entrySet()) {
            DynamicObject assDyn = entry.getKey();
            String fieldKey = entry.getValue();
            String valueType = assDyn.getString("valuetype");
            if ("1".equals(valueType)) {// 基础资料类型
                String entityKey = assDyn.getString("valuesource.number");
                assMap.put(entityKey, fieldKey);
            } else if ("2".equals(valueType)) {// 辅助资料类型
                String assistantId = assDyn.getString("assistanttype.id");
                assMap.put(assistantId, fieldKey);
            }
        }
        return assMap;
    }

    /**
     * 获取实体的所有属性标识集合
     */
    private Set<String> getEntityProperties(DynamicObject dyn) {
        // Returns the property names of the object's entity type, which fillEntryRowSchemeAss uses
        // to check a mapped property before reading it.
        DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
        return properties.stream().map(v -> v.getName()).collect(Collectors.toSet());
    }

    /**
     * 重建动态表单的实体数据及表体的列
     */
    private void reBuildModelAndGrid(List<DSField> dsFields, MainEntityType mainEntityType, boolean rebuildGrid) {
        // The entry property must exist on the entity type under assentry; the factor metadata is
        // applied to it before the grid columns are computed.
        EntryProp entry = (EntryProp) mainEntityType.getProperty(KEY_ENTRY);
        setFactorColumnMeta(dsFields, mainEntityType, entry);// 设置因子列元数据
        drawGrid(dsFields, rebuildGrid);
    }

    /**
     * 画表体网格
     */
    private void drawGrid(List<DSField> refList, boolean rebuildGrid) {
        // Column order is sequence, department, percent, one column per factor field in list
        // order, begin period, then status; any helper that returns null is skipped.
        List<Map<String, Object>> cols = new ArrayList<>();
        Map<String, Object> seqCol = createSeqColumn();
        cols.add(seqCol);
        Map<String, Object> deptCol = createDeptUseColumn();
        cols.add(deptCol);
        Map<String, Object> percentCol = createPercentColumn();
        if (percentCol != null) {
            cols.add(percentCol);
        }
        // 要素字段列表
        if (refList != null) {
            for (DSField ref : refList) {
                Map<String, Object> col = createBaseDataColumn(ref);
                cols.add(col);
            }
        }
        Map<String, Object> periodCol = createBeginPeriodColumn();
        if (periodCol != null) {
            cols.add(periodCol);
        }
        Map<String, Object> statusCol = createStatusColumn();
        if (statusCol != null) {
            cols.add(statusCol);
        }
        // The column list is always built, but it is sent to the client as createGridColumns only
        // when rebuildGrid is true.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap<>(4);
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(KEY_ENTRY, "createGridColumns", meta);
        }
    }

    /**
     * 生效期间列
     */
    private Map<String, Object> createBeginPeriodColumn() {
        // Builds a 120-wide, centred "effective period" column backed by bd_period basedata and
        // keyed beginperiod.
        EntryFieldAp entryField = new EntryFieldAp();
        entryField.setKey(FIELD_BEGIN_PERIOD);
        entryField.setName(new LocaleString(ResManager.loadKDString("生效期间", "CardSplitSetupFormPlugin_0", "fi-fa-formplugin", new Object[0])));
        entryField.setFieldTextAlign("center");
        entryField.setTextAlign("center");
        entryField.setAlignSelf("center");
        entryField.setWidth(new LocaleString("120"));
        entryField.setLock("");
        BasedataField baseData = new BasedataField();
        baseData.setBaseEntityId("bd_period");
        baseData.setKey(FIELD_BEGIN_PERIOD);
        entryField.setField(baseData);

        // createColumns returns a list of column maps; only the first is used.
        return entryField.createColumns().get(0);
    }

    /**
     * 数据状态列
     */
    private Map<String, Object> createStatusColumn() {
        // Builds a 100-wide status combo column whose values A, B and C are labelled saved,
        // submitted and audited.
        EntryFieldAp entryField = new EntryFieldAp();
        entryField.setKey(FIELD_STATUS);
        entryField.setName(new LocaleString(ResManager.loadKDString("数据状态", "CardSplitSetupFormPlugin_1", "fi-fa-formplugin", new Object[0])));
        entryField.setFieldTextAlign("center");
        entryField.setTextAlign("center");
        entryField.setAlignSelf("center");
        entryField.setWidth(new LocaleString("100"));
        entryField.setLock("");
        ComboField comboField = new ComboField();
        List<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(1, new LocaleString(ResManager.loadKDString("暂存", "CardSplitSetupFormPlugin_2", "fi-fa-formplugin", new Object[0])), "A"));
        items.add(new ComboItem(2, new LocaleString(ResManager.loadKDString("已提交", "CardSplitSetupFormPlugin_3", "fi-fa-formplugin", new Object[0])), "B"));
        items.add(new ComboItem(3, new LocaleString(ResManager.loadKDString("已审核", "CardSplitSetupFormPlugin_4", "fi-fa-formplugin", new Object[0])), "C"));
        comboField.setItems(items);
        comboField.setKey(FIELD_STATUS);
        entryField.setField(comboField);

        return entryField.createColumns().get(0);
    }

    /**
     * 解析成自定义对象
     */
    private List<DSField> parseDsFields(List<DynamicObject> assTypeList) {
        // Separate counters number the two kinds on their own; for example, types basedata,
        // assistant, basedata become basedata0, assistant0 and basedata1. Any other value type
        // still adds a DSField with only its data type set.
        int i = 0, j = 0;
        List<DSField> dsFields = new ArrayList<DSField>(assTypeList.size());
        for (DynamicObject assType : assTypeList) {
            String valueType = assType.getString("valuetype");
            DSField dsField = new DSField();
            dsField.setDataType(valueType);
            if ("1".equals(valueType)) { // 基础资料
                dsField.setEntityId(assType.getString("valuesource.number"));
                dsField.setFieldKey("basedata" + i);
                dsField.setFieldName(new LocaleString(assType.getString("valuesource.name")));
                i++;
            } else if ("2".equals(valueType)) {// 辅助资料
                dsField.setEntityId(assType.getString("assistanttype.id"));
                dsField.setFieldKey("assistant" + j);
                dsField.setFieldName(new LocaleString(assType.getString("assistanttype.name")));
                j++;
            }
            dsFields.add(dsField);
        }
        return dsFields;
    }


    /**
     * 查询卡片分摊设置档，查不到返回null
     */
    private List<DynamicObject> queryDepreSplitSetup() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // 实物卡片ID列表（JSON）
        String realCardStr = (String) param.getCustomParam("realCardIds");
        // realCardIds arrives as a JSON array of long ids and is matched with an in filter
        // together with the depreciation use.
        List<Long> realCardIds = SerializationUtils.fromJsonStringToList(realCardStr, Long.class);
        // 折旧类型ID
        String depreUseIdStr = (String) param.getCustomParam("depreUseId");
        long depreUseId = Long.parseLong(depreUseIdStr);
        String selectFields = Fa.join(",",
                "asstypes", "beginperiod", "status", "assentry.assinfo", "assentry.orgduty", "assentry.percent",
                "assentry.asssubentry", "asssubentry.asstype", "asssubentry.assid");
        // 查询卡片分摊设置档
        QFilter[] filters = {new QFilter("realcard", "in", realCardIds),
                new QFilter("depreuse", "=", depreUseId)};
        Map<Object, DynamicObject> depreSplitSetUpMap = BusinessDataServiceHelper.loadFromCache("fa_depresplitsetup", selectFields, filters);
        if (depreSplitSetUpMap != null && !depreSplitSetUpMap.isEmpty()) {
            // Setups are sorted by their begin period number read as an int, in ascending order,
            // which fixes both the row order and the type collection order.
            return depreSplitSetUpMap.values()
                    .stream()
                    .sorted(Comparator.comparing(p -> p.getInt("beginperiod.number")))
                    .collect(Collectors.toList());
        } else {
            // Returns null rather than an empty list; every caller tests for null.
            return null;
        }
    }
    /**
     * 隐藏掉所有因子列
     */
    private void hideAllPreField() {
        // The form has 16 preset columns of each kind, basedata0 to basedata15 and assistant0 to
        // assistant15, so 32 keys are hidden.
        int preFieldNum = 16;// 预设的因子列数量
        List<String> preFields = new ArrayList<>(preFieldNum * 2);
        for (int i = 0; i < preFieldNum; i++) {
            preFields.add("basedata" + i);
            preFields.add("assistant" + i);
        }
        this.getView().setVisible(false, preFields.toArray(new String[]{}));
    }

}
