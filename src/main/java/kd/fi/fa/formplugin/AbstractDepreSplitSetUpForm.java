/*
 * Supplies shared helpers for bill forms that set up depreciation cost splitting with entry
 * columns built at run time. Subclasses build column definitions as maps created through
 * EntryFieldAp: sequence, department duty, split percentage and one per dimension field. They then
 * patch the matching entry properties so basedata and assistant dimensions point at their target
 * entities. The dimension list sits in the page cache under DS_FIELDS as a JSON list of DSField,
 * and the key lookups deserialize it on each call. getAssTypeFilter derives the allowed accounting
 * dimensions from the account tables linked to an asset book.
 */
package kd.fi.fa.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.login.utils.StringUtils;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description: 折旧费用分摊抽象类
 */
public abstract class AbstractDepreSplitSetUpForm extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Page-cache key holding the selected dimension fields as a JSON array of DSField; when it is
     * absent or empty, getAdminOrgKey and getCostCenterKey return null.
     */
    protected static final String DS_FIELDS = "DSFields";

    /**
     * Page-cache key under which createBaseDataColumn stores the field key of a column whose
     * entity id is bos_adminorg.
     */
    protected static final String CACHE_ADMIN_ORG_KEY="cache_admin_org_key";

    /**
     * Returns the field key of the first dimension whose entity id equals bos_adminorg, ignoring
     * case. Returns null when the cache is empty or no dimension matches.
     */
    protected String getAdminOrgKey() {
        String adminorg = null;
        String dsfieldstr = this.getPageCache().get(DS_FIELDS);
        if (StringUtils.isEmpty(dsfieldstr)) {
            return null;
        }
        List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
        for (DSField ds : list) {
            if ("bos_adminorg".equalsIgnoreCase(ds.getEntityId())) {
                adminorg = ds.getFieldKey();
                // The first match wins, so a second admin-org dimension in the list is ignored.
                break;
            }
        }
        return adminorg;
    }

    /**
     * 根据业务单元获取部门性质
     */
    protected Long getOrgDutyID(Object orgid) {
		String selectFields = "id,orgduty.number number,orgduty.id dutyid";
		// Only duty relations whose duty belongs to group 1 are considered, and queryOne yields a
		// single row, so one duty id is returned even if several relations match.
		QFilter groupFilter = new QFilter("orgduty.group", "=", 1);
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter[] filters = new QFilter[] { groupFilter, orgFilter };
        DynamicObject org = QueryServiceHelper.queryOne("bos_org_dutyrelation",
                selectFields, filters);
        if (org != null) {
            return org.getLong("dutyid");
        }
        // Returns 0 rather than null when the org has no such relation, so callers must treat 0 as
        // not found.
        return Long.valueOf("0");
    }

    /**
     * 设置分录维度的基础属性，如basedata:baseEntityId,assistant:asstTypeId等
     *
     * @param refList 当前选中的维度字段
     * @param mainEntityType 实体
     * @param entry 分录实体
     */
    protected void setFactorColumnMeta(List<DSField> refList, MainEntityType mainEntityType, EntryProp entry) {
        // A null list leaves the entry untouched.
        if (null == refList) {
            return;
        }
        for (DSField field : refList) {
            // Data type "1" marks a basedata dimension and "2" an assistant one; other values are
            // skipped. The entry property with the field key must be of the matching type, or the
            // cast fails.
            if ("1".equals(field.getDataType())) {
                // basedata基础资料
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                prop.setBaseEntityId(field.getEntityId());
                // The complex type is set together with the base entity id so that the property's
                // item type matches the referenced entity.
                prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));

            } else if ("2".equals(field.getDataType())) {
                // assistant核算维度
                AssistantProp prop = (AssistantProp) entry.getDynamicCollectionItemPropertyType().getProperty(field.getFieldKey());
                // The entity id serves as both parent id and type id, the same pairing
                // createBaseDataColumn uses for assistant columns.
                prop.setAsstParentId(field.getEntityId());
                prop.setAsstTypeId(field.getEntityId());
            }
        }
    }

    /**
     * 创建部门属性列
     */
    protected Map<String, Object> createDeptUseColumn() {
        // Builds a centered, 100-wide basedata column keyed orgduty that references bos_org_duty;
        // createColumns yields a list, and only its first map is returned.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("orgduty");
        f7Field.setName(new LocaleString(ResManager.loadKDString("部门属性","AbstractDepreSplitSetUpForm_0","fi-fa-formplugin",new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("100"));
        f7Field.setLock("");

        BasedataField basedata = new BasedataField();
        basedata.setBaseEntityId("bos_org_duty");
        basedata.setKey("orgduty");
        f7Field.setField(basedata);
        return f7Field.createColumns().get(0);
    }

    /**
     * 创建分摊比例列
     */
    @Deprecated
    protected Map<String, Object> createPercentColumn(EntityMetadata meta) {
        // Identical to the no-argument createPercentColumn, except that the decimal field is also
        // bound to the given entity metadata.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)","AbstractDepreSplitSetUpForm_1","fi-fa-formplugin",new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");

        DecimalField percentField = new DecimalField();
        // Four decimal places and a range of 0 to 100 inclusive: 33.3333 is accepted, while 100.5
        // is outside the scope.
        percentField.setScale(4);
        percentField.setDataScope("[0,100]");
        percentField.setEntityMetadata(meta);
        percentField.setKey("percent");
        f7Field.setField(percentField);
        return f7Field.createColumns().get(0);
    }
    /**
     * 创建分摊比例列
     */
    protected Map<String, Object> createPercentColumn() {
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey("percent");
        f7Field.setName(new LocaleString(ResManager.loadKDString("分摊比例(%)","AbstractDepreSplitSetUpForm_1","fi-fa-formplugin",new Object[0])));
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("150"));
        f7Field.setLock("");

        // Same scale and range as the metadata-bound variant, but no entity metadata is attached
        // to the field.
        DecimalField percentField = new DecimalField();
        percentField.setScale(4);
        percentField.setDataScope("[0,100]");
        percentField.setKey("percent");
        f7Field.setField(percentField);
        return f7Field.createColumns().get(0);
    }
    /**
     * 创建基础资料列
     */
    protected Map<String, Object> createBaseDataColumn(DSField ds) {
        // The column key is the dimension's field key, so it must match the entry property that
        // setFactorColumnMeta patches.
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setKey(ds.getFieldKey());
        f7Field.setName(ds.getFieldName());
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("center");
        f7Field.setAlignSelf("center");
        f7Field.setWidth(new LocaleString("200"));
        f7Field.setLock("");
        f7Field.setQuickAddNew(false);
        // Data type "1" produces a basedata column; every other value, not only "2", falls through
        // to the assistant branch.
        if ("1".equals(ds.getDataType())) {
            BasedataField basedata = new BasedataField();
            basedata.setBaseEntityId(ds.getEntityId());
            basedata.setKey(ds.getFieldKey());
            if("bos_costcenter".equals(ds.getEntityId())) {
                // For cost-center dimensions, the existing control with this key is fetched and
                // this plugin is registered as its F7 listener, so the control must already exist
                // in the view. The entity id is cached under the field key itself.
                BasedataEdit edit = this.getView().getControl(ds.getFieldKey());
                this.getPageCache().put(ds.getFieldKey(), ds.getEntityId());
                edit.addBeforeF7SelectListener(this);
            }else if("bos_adminorg".equals(ds.getEntityId())){
                // Only the field key is cached for the admin-org dimension; no listener is
                // attached.
                this.getPageCache().put(CACHE_ADMIN_ORG_KEY, ds.getFieldKey());
            }
            f7Field.setField(basedata);
        } else {
            AssistantField asstData = new AssistantField();
            asstData.setAsstTypeId(ds.getEntityId());
            asstData.setAsstParentId(ds.getEntityId());
            asstData.setKey(ds.getFieldKey());
            f7Field.setField(asstData);
        }
        return f7Field.createColumns().get(0);
    }

    /**
     * 序号列
     *
     * @return 序号列
     */
    protected Map<String, Object> createSeqColumn() {
        // Plain grid column map for the row sequence, 60 wide and fixed when columns page. Initial
        // capacity 8 holds its five entries without resizing.
        Map<String, Object> col = new HashMap<>(8);
        col.put("dataIndex", "seq");
        col.put("width", 60);
        col.put("header", new LocaleString(ResManager.loadKDString("序号","AbstractDepreSplitSetUpForm_2","fi-fa-formplugin",new Object[0])));
        col.put("type", "numberfield");
        col.put("isColPageFixed", Boolean.TRUE);
        return col;
    }

    /**
     * 获取成本中心维度的key
     */
    protected String getCostCenterKey() {
        // Same lookup as getAdminOrgKey, but for bos_costcenter: the first match ignoring case, or
        // null when the cache is empty or nothing matches.
        String costCenterKey = null;
        String dsfieldstr = this.getPageCache().get(DS_FIELDS);
        if (StringUtils.isNotEmpty(dsfieldstr)) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
            for (DSField ds : list) {
                if ("bos_costcenter".equalsIgnoreCase(ds.getEntityId())) {
                    costCenterKey = ds.getFieldKey();
                    break;
                }
            }
        }
        return costCenterKey;
    }

    /**
     * 获取核算维度过滤条件
     */
    public List<QFilter> getAssTypeFilter(Object orgPk, Object depreusePk) {
        // Finds the asset book for the org and depreciation use, then collects the dimensions from
        // the account views of each linked account table. When no book is found, only the
        // valuetype filter is returned.
        List<QFilter> qFilters = new ArrayList<>();
        DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook",
                "id,depreuse.id,depresystem.id,depresystem.periodtype.id",
                new QFilter[] { new QFilter("org", "=", orgPk),
                        new QFilter("depreuse", "=", depreusePk) });
        if (book != null) {
            // 获取核算体系（相同核算体系下的核算维度相同）
            Map<Long, Long> orgTables = DB.query(DBRoute.of("fibd"),
                    "select acb.forgid orgid,acb.faccounttableid accounttableid from t_bd_accountbooks acb inner join t_bd_assetbookentry abe on abe.fid = acb.fid where  abe.fbasedataid=? ",
                    new Object[] { book.getLong("id") }, (e) -> {
                        Map<Long, Long> ats = new HashMap<>(e.getRow());
                        while (e.next()) {
                            ats.put(e.getLong("orgid"), e.getLong("accounttableid"));
                        }
                        return ats;
                    });

            // With no linked account books, the result is restricted to the single id 10099009900
            // instead of a collected dimension set.
            if (orgTables.size() == 0) {
                qFilters.add(new QFilter("id", "=", "10099009900"));
            } else {
                // 所有核算维度
                Set<Long> allItems = new HashSet<>();
                // Each org and table pair contributes the dimensions on its account views'
                // check-item entries; the set collapses duplicates across tables.
                for (Map.Entry<Long,Long> me : orgTables.entrySet()){
                    // 获取该核算体系方案下的科目信息
                    QFilter avfilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview",me.getKey());
                    List<QFilter> filters = new ArrayList<>();
                    filters.add(avfilter);
                    // Only account views whose account type value is "4" are read.
                    filters.add(new QFilter("accounttype.accounttype", "=", "4"));
                    filters.add(new QFilter("accounttable", "=", me.getValue()));
                    QFilter[] filterArr = filters.toArray(new QFilter[0]);
                    DynamicObjectCollection itemDys = QueryServiceHelper.query("bd_accountview",
                            "checkitementry.asstactitem item", filterArr);
                    if(itemDys != null && itemDys.size()>0) {
                        Set<Long> curItems = itemDys.stream().map(dy -> dy.getLong("item")).collect(Collectors.toSet());
                        allItems.addAll(curItems);
                    }else{
                        // 未找到配置的核算维度，会取缺省值
                        filters.remove(0);
                        filters.add(0, new QFilter("id", "=", 10099009900L));
                        DynamicObjectCollection defItemDys = QueryServiceHelper.query("bd_accountview",
                                "checkitementry.asstactitem item", filters.toArray(new QFilter[0]));
                        Set<Long> curDefItems = defItemDys.stream().map(dy -> dy.getLong("item")).collect(Collectors.toSet());
                        allItems.addAll(curDefItems);
                    }
                }
                // If no view yielded any item, the in-filter receives an empty set.
                qFilters.add(new QFilter("id", "in", allItems));
            }
        }
        // Appended in every case, including when no asset book is found.
        qFilters.add(new QFilter("valuetype", "!=", "3"));
        return qFilters;

    }

}
