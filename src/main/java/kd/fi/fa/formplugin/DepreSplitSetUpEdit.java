/*
 * Form plugin for the depreciation split setup edit page. It builds dimension columns in entry
 * "assentry" from the chosen dimension types ("asstypes") and keeps each row's dimension values
 * mirrored in sub entry "asssubentry". It also regenerates a readable summary in "msg" and the
 * per-row "assinfo"/"assinfoimport" strings. getEntityType builds the DSField list from the saved
 * record on first load and caches it in the page cache under DS_FIELDS, which most other handlers
 * then read. afterLoadData copies sub entry values into the columns, and propertyChanged writes
 * edits back and calls writeMsg. Import hooks resolve card numbers to ids, and a hidden repair
 * button rewrites the stored summary in the database when it differs from a freshly generated one.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.formplugin.importhandler.DepreSplitSetUpImportHandler;
import kd.fi.fa.utils.FaDepreSplitUtil;
import kd.fi.fa.utils.FaF7DeptUtils;

/**
 * DS_FIELDS and CACHE_ADMIN_ORG_KEY are inherited constants. The serialized DSField list under
 * DS_FIELDS is the state shared by getEntityType, afterLoadData, propertyChanged, itemClick and
 * writeMsg, so it must be cached before any of them reads it.
 */
public class DepreSplitSetUpEdit extends AbstractDepreSplitSetUpForm {
    /**
     * Main entry whose rows hold orgduty, percent and the generated columns named basedataN or
     * assistantN; "asssubentry" under each row stores the same values as (asstype, assid) pairs.
     */
    private static final String KEY_ENTRYENTITY = "assentry";
    private static final Log log = LogFactory.getLog(DepreSplitSetUpEdit.class);

    /**
     * Runs before rows are imported, in two passes: first it gathers the distinct realcard
     * numbers, then it queries them once and rewrites each row's realcard reference to import by
     * id.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> source = e.getSourceDataList();
        // A set removes duplicate numbers, so a card referenced by many rows is queried only once.
        Set<String> cardNums = new HashSet(source.size());

        for (Map<String, Object> val : source) {
            JSONObject jsonObj = new JSONObject(val);

            String realCardNum = jsonObj.getJSONObject("realcard").getString("number");

            // Rows without a number add nothing to the lookup, but the second pass still marks
            // them to import by id, and the map then yields a null id.
            if (realCardNum != null) {
                cardNums.add(realCardNum);
            }
        }

        // resolve imported card numbers to the ids of the master real cards
        Map<String, Long> numAndIdMap = new HashMap(cardNums.size());
        if (cardNums.size() > 0) {
            String selectFields = String.join(", ", new CharSequence[]{"id", "number"});
            // The second filter compares the id column with the masterid column rather than with a
            // literal, so only cards whose id equals their masterid match; a card with id 9 and
            // masterid 5 is excluded.
            QFilter[] filters = new QFilter[]{new QFilter("number", "in", cardNums), new QFilter("id", "=", "masterid", true)};
            DynamicObjectCollection realCards = QueryServiceHelper.query("fa_card_real", selectFields, filters);

            for (DynamicObject realCard : realCards) {
                String number = realCard.getString("number");
                long id = realCard.getLong("id");
                // If two matching cards share a number, the one read last keeps its id in the map.
                numAndIdMap.put(number, id);
            }
        }

        for (Map<String, Object> row : source) {
            JSONObject jsonObj = new JSONObject(row);
            JSONObject realCard = jsonObj.getJSONObject("realcard");
            String realCardNum = realCard.getString("number");
            // The row's realcard object is switched to id-based matching; a number not found in
            // the query gets a null id.
            realCard.put("importprop", "id");
            realCard.put("id", numAndIdMap.get(realCardNum));
        }

    }

    /**
     * The import handler checks the incoming data against this page's id before the superclass
     * processing runs.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        DepreSplitSetUpImportHandler importHandler = new DepreSplitSetUpImportHandler();
        importHandler.beforeImportCheckData(this.getView().getPageId(), e);
        super.beforeImportData(e);
    }

    /**
     * After the import, the handler copies the imported source data into the model and view, and
     * only then does the superclass processing run.
     */
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = this.getModel();
        DepreSplitSetUpImportHandler importHandler = new DepreSplitSetUpImportHandler();
        importHandler.setSourceDataToModel(model, this.getView());
        super.afterImportData(e);
    }

    /**
     * Adds list filters to the F7 selection dialog depending on which control opened it; the cost
     * center check further down runs independently of the first two branches.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control)source;
        String key = sourceCtl.getKey();
        IDataModel model = this.getModel();
        // The org field is read without a null check here, so a dimension type selection expects
        // the accounting org to be filled.
        if ("asstypes".equals(key)) {
            DynamicObject org = (DynamicObject)model.getValue("org");
            // Dimension types are limited by the utility's filter for the current org id.
            List<QFilter> qFilters = FaDepreSplitUtil.getAssTypeFilter(org.getLong("id"));
            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        } else if ("beginperiod".equals(key)) {
            List<QFilter> qFilters = new ArrayList();
            DynamicObject org = (DynamicObject)model.getValue("org");
            if (org == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择核算组织。", "DepreSplitSetUpEdit_0", "fi-fa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            DynamicObject depreuse = (DynamicObject)model.getValue("depreuse");
            if (depreuse == null) {
                this.getView().showMessage(ResManager.loadKDString("请选择折旧用途。", "DepreSplitSetUpEdit_1", "fi-fa-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            // only periods of the asset book's period type, from its current period on
            DynamicObject book = BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,depreuse.id,,curperiod.number,periodtype.id", new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("depreuse", "=", depreuse.getPkValue())});
            // Without a matching asset book no period filter is added, and every period stays
            // selectable.
            if (book != null) {
                qFilters.add(new QFilter("periodtype", "=", book.getLong("periodtype.id")));
                String currentPeriodNumber = book.getString("curperiod.number");
                if (currentPeriodNumber != null) {
                    // Period numbers are compared as text, so the list keeps periods whose number
                    // sorts at or after the book's current period number.
                    qFilters.add(new QFilter("number", ">=", currentPeriodNumber));
                }
            }

            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        }

        // The page cache is looked up by the control key itself; a stored value of bos_costcenter
        // marks this control as a cost center dimension column.
        if ("bos_costcenter".equals(this.getPageCache().get(key))) {
            List<QFilter> qFilters = new ArrayList();
            // Only enabled cost centers are offered.
            qFilters.add(new QFilter("enable", "=", "1"));
            DynamicObject org = (DynamicObject)model.getValue("org");
            boolean departSharing = FaAssetUnitAndUseDeptUnits.checkDepartSharing(org);
            // Without department sharing for the org, the list is also limited to cost centers
            // whose accounting org is the current org.
            if (!departSharing) {
                qFilters.add(new QFilter("accountorg", "=", org.getPkValue()));
            }

            ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        }

    }

    /**
     * Registers the F7 hooks for the dimension type and begin period fields, plus a department
     * filter on the admin org column when its key has been cached.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tblrepair");
        BasedataEdit asstype = this.getControl("asstypes");
        asstype.addBeforeF7SelectListener(this);
        BasedataEdit beginperiod = this.getControl("beginperiod");
        beginperiod.addBeforeF7SelectListener(this);
        String adminOrgKey = this.getPageCache().get(CACHE_ADMIN_ORG_KEY);
        if (StringUtils.isNotEmpty(adminOrgKey)) {
            BasedataEdit adminOrgCtrl = this.getControl(adminOrgKey);
            // createorg and realcard are read once at registration, and the lambda below filters
            // with these captured values.
            DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
            DynamicObject realCard = (DynamicObject)this.getModel().getValue("realcard");
            adminOrgCtrl.addBeforeF7SelectListener((evt) -> {
                // With no real card or no asset unit on it, the selection opens without the
                // department filter.
                if (realCard != null) {
                    DynamicObject assetUnit = realCard.getDynamicObject("assetunit");
                    if (assetUnit != null) {
                        FaF7DeptUtils.beforeDeptSelect(evt, org, assetUnit);
                    }

                }
            });
        }

    }

    /**
     * Registers the client shortcut and starts with the repair button hidden; only the shortcut
     * handled in customEvent shows it again.
     */
    public void initialize() {
        super.initialize();
        this.setShortCuts();
        this.getView().setVisible(false, new String[]{"tblrepair"});
    }

    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Only "shortCuts" events are handled here; the event args carry the key combination that
        // was pressed.
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            String key = e.getEventArgs();
            // shift+m reveals the hidden repair button
            if ("[16,77]".equals(key)) {
                this.getView().setVisible(true, new String[]{"tblrepair"});
            }
        }

    }

    /**
     * The repair button regenerates the summary from the current rows and stores it directly when
     * the stored text differs.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("tblrepair".equals(key)) {
            // A record that was never saved has no database row to repair, so only a tip is shown.
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!fromDatabase) {
                this.getView().showTipNotification(ResManager.loadKDString("分摊设置尚未保存无须修复。", "DepreSplitSetUpEdit_2", "fi-fa-formplugin", new Object[0]));
            } else {
                Object msg = this.getModel().getValue("msg");
                List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
                // Passing false keeps writeMsg from touching the model, so the comparison does not
                // alter the form data.
                String genMsg = this.writeMsg(list, false);
                if (msg.equals(genMsg)) {
                    this.getView().showTipNotification(ResManager.loadKDString("分摊设置信息无须修复。", "DepreSplitSetUpEdit_3", "fi-fa-formplugin", new Object[0]));
                } else {
                    // The update goes straight to the table through the "fa" route, so the form's
                    // own msg value is left as it was.
                    DB.execute(DBRoute.of("fa"), "update t_fa_depresplitsetup set fmsg = ? where fid = ?", new Object[]{genMsg, this.getModel().getDataEntity().getPkValue()});
                    this.getView().showSuccessNotification(ResManager.loadKDString("分摊设置信息修复成功。", "DepreSplitSetUpEdit_4", "fi-fa-formplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * After loading, fills each row's dimension columns from its stored sub entry pairs, because
     * the columns are generated per record and are not loaded directly.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        int entrySize = model.getEntryRowCount(KEY_ENTRYENTITY);
        List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
        Map<String, String> assFieldKeys = new HashMap(list.size());
        Iterator fieldIt = list.iterator();

        while(fieldIt.hasNext()) {
            DSField ds = (DSField)fieldIt.next();
            // Maps dimension entity id to column key; if two fields share an entity id, the later
            // field key wins.
            assFieldKeys.put(ds.getEntityId(), ds.getFieldKey());
        }

        for(int i = 0; i < entrySize; ++i) {
            DynamicObject entry = model.getEntryRowEntity(KEY_ENTRYENTITY, i);
            DynamicObjectCollection subEntries = entry.getDynamicObjectCollection("asssubentry");

            Iterator subIt = subEntries.iterator();
            while(subIt.hasNext()) {
                DynamicObject sub = (DynamicObject)subIt.next();
                String asstype = sub.getString("asstype");
                String key = assFieldKeys.get(asstype);
                // business org and admin org dimensions may stand in for each other
                if (key == null) {
                    if ("bos_org".equals(asstype)) {
                        key = assFieldKeys.get("bos_adminorg");
                    } else if ("bos_adminorg".equals(asstype)) {
                        key = assFieldKeys.get("bos_org");
                    }
                }

                if (key == null) {
                    log.info("折旧分摊设置折旧分摊维度与子分录分摊维度类型不一致，折旧分摊维度集合为：" + assFieldKeys.keySet() + "子分录分摊维度类型为：" + asstype);
                    continue;
                }

                // e.g. a sub entry (bos_costcenter, 100) with field basedata0 for bos_costcenter
                // sets basedata0 of row i to 100.
                Long assID = sub.getLong("assid");
                model.setValue(key, assID, i);
            }
        }

        // Filling the columns is not a user edit, so the form is reset to unchanged afterwards.
        model.setDataChanged(false);
    }

    /**
     * Handles edits in two groups: fixed fields (percent, orgduty, asstypes) and the generated
     * dimension columns, whose keys start with basedata or assistant.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData[] data = e.getChangeSet();
        IDataEntityProperty property = e.getProperty();
        String pkey = property.getName();
        ChangeData changeData = data[0];
        if (!pkey.startsWith("basedata") && !pkey.startsWith("assistant")) {
            if ("percent".equalsIgnoreCase(pkey)) {
                // Both casts assume the old and new percent values are BigDecimal.
                BigDecimal oldPercent = (BigDecimal)data[0].getOldValue();
                BigDecimal percent = (BigDecimal)data[0].getNewValue();
                // lowering a full 100% row inserts a new row carrying the remainder
                if (oldPercent.compareTo(new BigDecimal("100")) == 0) {
                    DynamicObject entryObj = model.getEntryRowEntity(KEY_ENTRYENTITY, data[0].getRowIndex());
                    EntryProp entryp = (EntryProp)model.getDataEntityType().getProperty(KEY_ENTRYENTITY);
                    DynamicObjectCollection coll = new DynamicObjectCollection();
                    DynamicObject newObj = ORM.create().newDynamicObject(entryObj.getDynamicObjectType());
                    newObj.set("orgduty", entryObj.get("orgduty"));
                    newObj.set("percent", oldPercent.subtract(percent));
                    coll.add(newObj);
                    model.batchInsertEntryRow(entryp, data[0].getRowIndex() + 1, coll);
                    model.setValue("percent", oldPercent.subtract(percent), data[0].getRowIndex() + 1);
                }

                // Any percent change refreshes the summary strings on the model.
                List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
                this.writeMsg(list, true);
            } else if ("orgduty".equalsIgnoreCase(pkey)) {
                List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
                this.writeMsg(list, true);
            } else if ("asstypes".equalsIgnoreCase(pkey)) {
                // The new field list is cached before old and new are compared, so later reads of
                // DS_FIELDS already see the new dimensions.
                DynamicObjectCollection newData = (DynamicObjectCollection)data[0].getNewValue();
                List<DSField> fields = FaDepreSplitUtil.generateFields(newData);
                String dsfieldstr = this.getPageCache().get(DS_FIELDS);
                this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(fields));
                if (StringUtils.isNotEmpty(dsfieldstr)) {
                    // clear the values of dimensions that were removed
                    List<DSField> oldFields = SerializationUtils.fromJsonStringToList(dsfieldstr, DSField.class);
                    DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
                    int size = entries.size();
                    Iterator oldFieldIt = oldFields.iterator();

                    while(oldFieldIt.hasNext()) {
                        DSField oldDs = (DSField)oldFieldIt.next();
                        boolean stay = false;
                        Iterator newFieldIt = fields.iterator();

                        while(newFieldIt.hasNext()) {
                            DSField newds = (DSField)newFieldIt.next();
                            // A column stays only if both entity id and field key match. An entity
                            // kept but moved from basedata1 to basedata0 does not match, so
                            // basedata1 is cleared and that entity's sub entries are removed.
                            if (newds.getEntityId().equalsIgnoreCase(oldDs.getEntityId()) && newds.getFieldKey().equalsIgnoreCase(oldDs.getFieldKey())) {
                                stay = true;
                            }
                        }

                        if (!stay) {
                            for(int m = 0; m < size; ++m) {
                                // Clears the dropped column in every row and removes the row's sub
                                // entries of that entity through the iterator, which avoids
                                // modifying the collection while looping.
                                model.setValue(oldDs.getFieldKey(), (Object)null, m);
                                DynamicObject entryData = model.getEntryRowEntity(KEY_ENTRYENTITY, m);
                                DynamicObjectCollection assSubs = entryData.getDynamicObjectCollection("asssubentry");
                                Iterator<DynamicObject> subIt = assSubs.iterator();

                                while(subIt.hasNext()) {
                                    DynamicObject subData = subIt.next();
                                    if (oldDs.getEntityId().equalsIgnoreCase(subData.getString("asstype"))) {
                                        subIt.remove();
                                    }
                                }
                            }
                        }
                    }
                }

                // The summary is regenerated with the new field list first, then the entry's
                // properties and the grid columns are rebuilt for it.
                this.writeMsg(fields, true);
                this.reBuildModelAndGrid(fields, model.getDataEntityType(), true);
            }
        } else {
            // A dimension column changed: its value is mirrored into the row's sub entry and the
            // summary is refreshed.
            int rowIndex = changeData.getRowIndex();
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
            DynamicObject newData = (DynamicObject)data[0].getNewValue();
            // A cleared value is stored as assid 0 instead of removing the sub entry.
            long newID = 0L;
            if (newData != null) {
                newID = newData.getLong("id");
            }

            Iterator fieldIt = list.iterator();

            // mirror the changed dimension value into the sub entry of the row
            while(fieldIt.hasNext()) {
                DSField ds = (DSField)fieldIt.next();
                if (!pkey.equalsIgnoreCase(ds.getFieldKey())) {
                    continue;
                }

                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection assEntryColl = dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
                // Works on the model's data entity directly, so sub entry changes need no further
                // setValue call.
                DynamicObject assEntry = assEntryColl.get(rowIndex);
                DynamicObjectCollection assSubEntryColl = assEntry.getDynamicObjectCollection("asssubentry");
                boolean exist = false;

                for(int i = 0; i < assSubEntryColl.size(); ++i) {
                    DynamicObject assSubEntry = assSubEntryColl.get(i);
                    // Every sub entry of this dimension type in the row gets the new id; a row
                    // without one gets a new sub entry, and the loop stops after the first field
                    // whose key matches.
                    if (assSubEntry.getString("asstype").equalsIgnoreCase(ds.getEntityId())) {
                        assSubEntry.set("assid", newID);
                        exist = true;
                    }
                }

                if (!exist) {
                    DynamicObject assSubEntry = assSubEntryColl.addNew();
                    assSubEntry.set("asstype", ds.getEntityId());
                    assSubEntry.set("assid", newID);
                }
                break;
            }

            this.writeMsg(list, true);
            String costCenterKey = this.getCostCenterKey();
            // Choosing a cost center also sets the row's orgduty from the cost center's own
            // orgduty; clearing it leaves orgduty unchanged.
            if (pkey.equalsIgnoreCase(costCenterKey)) {
                DynamicObject costCenter = (DynamicObject)data[0].getNewValue();
                if (costCenter != null) {
                    DynamicObject orgduty = costCenter.getDynamicObject("orgduty");
                    model.setValue("orgduty", orgduty, data[0].getRowIndex());
                }
            }

            String adminOrgKey = this.getAdminOrgKey();
            if (pkey.equalsIgnoreCase(adminOrgKey)) {
                DynamicObject newValue = (DynamicObject)data[0].getNewValue();
                if (Objects.nonNull(newValue)) {
                    // An org duty id of 0 from getOrgDutyID is turned into null, so the row's
                    // orgduty is cleared instead of set to id 0.
                    Long id = this.getOrgDutyID(newValue.getLong("id"));
                    if (id == 0L) {
                        id = null;
                    }

                    model.setValue("orgduty", id, data[0].getRowIndex());
                }
            }

        }
    }

    /**
     * Builds the summary text from all rows and, only when updateModel is true, writes it to "msg"
     * along with each row's assinfo and assinfoimport. The text is returned either way, which lets
     * itemClick compare it without changing the model.
     */
    private String writeMsg(List<DSField> list, boolean updateModel) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity(KEY_ENTRYENTITY);
        DynamicObjectCollection dimEntries = (DynamicObjectCollection)model.getValue("asstypes");
        Map<String, String> assTypeNumberMap = new HashMap();
        Iterator dimIt = dimEntries.iterator();

        // dimension entity (or "[2]" + assistant type id) -> dimension number
        while(dimIt.hasNext()) {
            DynamicObject asstype = (DynamicObject)dimIt.next();
            // Value type 1 is keyed by its source entity number and value type 2 by "[2]" plus the
            // assistant type id; other value types are left out of the map.
            DynamicObject realAssType = asstype.getDynamicObject("fbasedataid");
            String fbdtype = realAssType.getString("valuetype");
            if ("1".equals(fbdtype)) {
                assTypeNumberMap.put(realAssType.getString("valuesource.number"), realAssType.getString("number"));
            } else if ("2".equals(fbdtype)) {
                assTypeNumberMap.put("[2]" + realAssType.getString("assistanttype.id"), realAssType.getString("number"));
            }
        }

        StringBuffer msg = new StringBuffer();
        Iterator entryIt = entries.iterator();

        while(entryIt.hasNext()) {
            DynamicObject entry = (DynamicObject)entryIt.next();
            // Rows are joined with "; ", giving for example "Sales 60.0000% Dept-D1/Project-P1;
            // Admin 40.0000% Dept-D2".
            if (msg.length() > 0) {
                msg.append("; ");
            }

            msg = msg.append(entry.getString("orgduty.name"));
            msg.append(' ');
            // Rounding mode 4 is half-up at four decimals, so 33.33335 becomes 33.3334.
            msg = msg.append(entry.getBigDecimal("percent").setScale(4, 4));
            msg.append("% ");
            int i = 0;
            // TreeMaps sort by entity id, so the assinfo strings keep the same order whatever the
            // order of the fields.
            Map<String, String> assInfoMap = new TreeMap();
            Map<String, String> assInfoImportMap = new TreeMap();
            Iterator fieldIt = list.iterator();

            while(fieldIt.hasNext()) {
                DSField ds = (DSField)fieldIt.next();
                if (i != 0) {
                    msg.append('/');
                }

                DynamicObject basedataValue = entry.getDynamicObject(ds.getFieldKey());
                if (basedataValue != null) {
                    DynamicObjectType dynamicObjectType = basedataValue.getDynamicObjectType();
                    String nameProp = "name";
                    String numberProp = "number";
                    // A basedata type supplies its own name and number property names; other types
                    // fall back to "name" and "number".
                    if (dynamicObjectType instanceof BasedataEntityType) {
                        BasedataEntityType entityType = (BasedataEntityType)dynamicObjectType;
                        nameProp = entityType.getNameProperty();
                        numberProp = entityType.getNumberProperty();
                    }

                    msg.append(ds.getFieldName()).append('-').append(basedataValue.getString(nameProp));
                    assInfoMap.put(ds.getEntityId(), basedataValue.getString("id"));
                    assInfoImportMap.put(ds.getEntityId(), basedataValue.getString(numberProp));
                    ++i;
                }
            }

            StringBuffer assInfoBuf = new StringBuffer();
            Iterator<Map.Entry<String, String>> assInfoIt = assInfoMap.entrySet().iterator();

            Map.Entry<String, String> e;
            while(assInfoIt.hasNext()) {
                e = assInfoIt.next();
                if (assInfoBuf.length() > 0) {
                    assInfoBuf.append(";");
                }

                // assinfo takes the form "entityId|id;entityId|id" and holds only dimensions that
                // have a value in the row.
                assInfoBuf.append(e.getKey()).append("|").append(e.getValue());
            }

            if (updateModel) {
                entry.set("assinfo", assInfoBuf.toString());
            }

            StringBuffer sbAssinfoImport = new StringBuffer();
            String importKey = "";

            // The loop's update clause appends ':' and the value number after each key, giving for
            // example "DIM1:V01,[2]AT1:V02".
            for(Iterator<Map.Entry<String, String>> importIt = assInfoImportMap.entrySet().iterator(); importIt.hasNext(); sbAssinfoImport.append(':').append(e.getValue())) {
                e = importIt.next();
                if (sbAssinfoImport.length() > 0) {
                    sbAssinfoImport.append(",");
                }

                importKey = assTypeNumberMap.get(e.getKey());
                // Assistant dimensions are keyed in the map with a "[2]" prefix, so the plain
                // lookup is empty for them and the prefixed key supplies the type number.
                if (StringUtils.isEmpty(importKey)) {
                    sbAssinfoImport.append("[2]").append(assTypeNumberMap.get("[2]" + e.getKey()));
                } else {
                    sbAssinfoImport.append(assTypeNumberMap.get(e.getKey()));
                }
            }

            if (updateModel) {
                entry.set("assinfoimport", sbAssinfoImport.toString());
            }
        }

        String msgStr = msg.toString();
        // Long summaries are cut to 496 characters plus "...", which gives 499 characters in
        // total.
        if (msgStr.length() > 500) {
            msgStr = msgStr.substring(0, 496) + "...";
        }

        if (updateModel) {
            model.setValue("msg", msgStr);
        }

        return msgStr;
    }

    /**
     * On the first call ("inited" absent) the field list is built from the saved record and
     * cached; on later calls it is rebuilt from the cache without redrawing the grid.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        if (this.getPageCache().get("inited") == null) {
            MainEntityType entitytype = e.getOriginalEntityType();
            BaseShowParameter baseparam = (BaseShowParameter)this.getView().getFormShowParameter();
            Object pk = baseparam.getPkId();
            // A new record has no pk, so no fields are built; "inited" is still set, and later
            // calls rebuild only if DS_FIELDS has been cached meanwhile, for instance by an
            // asstypes change.
            if (pk != null) {
                DynamicObject editdata = BusinessDataServiceHelper.loadSingle(pk, entitytype.getName());
                DynamicObjectCollection assTypesEntries = editdata.getDynamicObjectCollection("asstypes");
                int i = 0;
                int j = 0;
                List<DSField> list = new ArrayList();
                Iterator assTypeIt = assTypesEntries.iterator();

                while(assTypeIt.hasNext()) {
                    DynamicObject asstypeEntry = (DynamicObject)assTypeIt.next();
                    DynamicObject asstype = asstypeEntry.getDynamicObject("fbasedataid");
                    String fbdtype = asstype.getString("valuetype");
                    DSField dsField = new DSField();
                    dsField.setDataType(fbdtype);
                    // Separate counters name the two kinds of column. For example, types 1, 2, 1
                    // give basedata0, assistant0, basedata1.
                    if ("1".equals(fbdtype)) {
                        dsField.setEntityId(asstype.getString("valuesource.number"));
                        dsField.setFieldKey("basedata" + i);
                        dsField.setFieldName(new LocaleString(asstype.getString("valuesource.name")));
                        ++i;
                    } else if ("2".equals(fbdtype)) {
                        dsField.setEntityId(asstype.getString("assistanttype.id"));
                        dsField.setFieldKey("assistant" + j);
                        dsField.setFieldName(new LocaleString(asstype.getString("assistanttype.name")));
                        ++j;
                    }

                    // Every dimension type entry adds a DSField, including value types other than
                    // 1 and 2, which carry only their data type.
                    list.add(dsField);
                }

                this.reBuildModelAndGrid(list, entitytype, true);
                this.getPageCache().put(DS_FIELDS, SerializationUtils.toJsonString(list));
                e.setNewEntityType(entitytype);
            }

            // Set unconditionally, so the saved record is loaded only on the first call.
            this.getPageCache().put("inited", "true");
        } else if (this.getPageCache().get(DS_FIELDS) != null) {
            List<DSField> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(DS_FIELDS), DSField.class);
            MainEntityType entitytype = e.getOriginalEntityType();
            this.reBuildModelAndGrid(list, entitytype, false);
            e.setNewEntityType(entitytype);
        }

    }

    /**
     * The field properties must be added to the entry type before drawing, since the grid columns
     * refer to those field keys.
     */
    private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, boolean rebuildGrid) {
        EntryProp entry = (EntryProp)mainEntityType.getProperty(KEY_ENTRYENTITY);
        this.setFactorColumnMeta(list, mainEntityType, entry);
        this.drawGrid(list, mainEntityType, rebuildGrid);
    }

    private void drawGrid(List<DSField> refList, MainEntityType mainEntityType, boolean rebuildGrid) {
        // Column order is sequence, department use, one column per dimension field in list order,
        // then percent if one is supplied.
        List<Map<String, Object>> cols = new ArrayList();
        cols.add(this.createSeqColumn());
        cols.add(this.createDeptUseColumn());
        if (refList != null) {
            Iterator refIt = refList.iterator();

            while(refIt.hasNext()) {
                DSField ref = (DSField)refIt.next();
                Map<String, Object> col = this.createBaseDataColumn(ref);
                cols.add(col);
            }
        }

        Map<String, Object> assCol = this.createPercentColumn();
        if (assCol != null) {
            cols.add(assCol);
        }

        IClientViewProxy clientViewProxy;
        // The client grid is rebuilt only when requested; otherwise only the server-side columns
        // are built.
        if (rebuildGrid) {
            Map<String, Object> meta = new HashMap();
            // rk and seq tell the client grid which row key and sequence column to use.
            meta.put("rk", "rk");
            meta.put("seq", "fseq");
            meta.put("columns", cols);
            clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.preInvokeControlMethod(KEY_ENTRYENTITY, "createGridColumns", new Object[]{meta});
        }

    }

    /**
     * Registers a keyUp shortcut for shift+m with the client, which customEvent above receives as
     * a "shortCuts" event.
     */
    private void setShortCuts() {
        JSONArray arrayItem = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("type", "keyUp");
        item.put("shortCuts", "shift+m");
        arrayItem.add(item);
        IFormView formView = this.getView();
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        clientViewProxy.addAction("setShortCuts", action);
    }
}
