/*
 * Edits one inventory task split rule in a dialog and hands it back to the calling form as JSON.
 * The rule arrives as a JSON custom parameter and is loaded into a rule name, a split-field combo
 * and the taskruleentity rows. The combo offers base-data columns of the entry that also exist on
 * the fa_card_real entity, and picking fields shows or hides the matching grid columns. Rows whose
 * task status is neither A nor Z are locked and cannot be deleted, and any such row also locks the
 * split-field combo. On OK the data is validated, including a check that no two rows cover the
 * same value combination, then serialized back and the dialog closes.
 */
package kd.fi.fa.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.constants.InventoryTaskRule;
import kd.fi.fa.constants.InventoryTaskRuleRow;
import kd.fi.fa.utils.FaAssetTypeUtils;

/**
 * The code expects the form to hold an entry taskruleentity whose split columns are named like
 * fa_card_real fields, next to the inventperson, taskstatus and taskid columns.
 */
public class FaInventoryTaskRuleSetPlugin extends AbstractFormPlugin {

	public static final String FORMID = "fa_inventory_taskrule";
	/**
	 * Custom parameter key read in afterCreateNewData; its value must be an InventoryTaskRule
	 * serialized with SerializationUtils.
	 */
	public static final String PARAMKEY_PARAMJSON = "entryjson";
	public static final String PARAMKEY_ASSETUNIT = "assetunit";
	public static final String PARAMKEY_TASKSTATUS = "taskstatus";
	
	private static final String KEY_ADDROW = "addrow";
	private static final String KEY_DELETEROW = "deleterow";
	private static final String KEY_FILLROW = "fillrow";
	private static final String KEY_BTNOK = "btnok";
	private static final String KEY_BTNCANCEL = "btncancel";
	private static final String KEY_RULENAME = "rulename";
	private static final String KEY_SPLITFIELDS = "splitfields";
	private static final String KEY_TASKRULEENTITY = "taskruleentity";
	private static final String KEY_ASSETCAT = "assetcat";
	private static final String KEY_INVENTPERSON = "inventperson";
	private static final String KEY_TASKSTATUS = "taskstatus";
	private static final String KEY_TASKID = "taskid";
	
	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("taskrule");
		BasedataEdit assettypesF7 = this.getControl(KEY_ASSETCAT);
		UserEdit chargeperson = this.getControl(KEY_INVENTPERSON);
		// Restricts the inventory person lookup to users whose post entry is not part-time, and
		// allows only one pick per row.
		chargeperson.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
				ListFilterParameter filterParam = showParam.getListFilterParameter();		
				filterParam.getQFilters().add(new QFilter("entryentity.ispartjob", "=", false));
				showParam.setMultiSelect(false); 
			}
		});
		this.addItemClickListeners("tbmain");
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Combo items are filled first, so the split-field value set by setInitData can match an
		// existing item.
		fillBillCombo();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object entryJsonParam = formShowParameter.getCustomParam(PARAMKEY_PARAMJSON);
		// Without an incoming rule the form starts empty, and only setEnable runs.
		if (null != entryJsonParam) {
			String entryJsonParamStr = (String)this.getView().getFormShowParameter().getCustomParam(PARAMKEY_PARAMJSON);
			InventoryTaskRule inventoryTaskRule = SerializationUtils.fromJsonString(entryJsonParamStr, InventoryTaskRule.class);
			// Rows are loaded before column visibility is applied, and setEnable runs last so its
			// locks reflect the loaded statuses.
			setInitData(inventoryTaskRule);
			setVisiable(inventoryTaskRule);
		}
		
		
		setEnable();
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		if (entryName.equals(KEY_TASKRULEENTITY)) {
			int[] rows = e.getRowIndexs();
			if (rows == null || rows.length == 0) {
				return;
			}
			List<String> errorRows = new ArrayList<String>();
			for (int i : rows) {
				// Relies on every row having a status; setInitData writes "A" when the incoming
				// row has none.
				String taskStatus = this.getModel().getValue(KEY_TASKSTATUS, i).toString();
				// Only A and Z count as not issued. Example: deleting rows 0 and 2 where row 2 has
				// status B lists "3" in the message and cancels the whole deletion, row 0
				// included.
				if (!"A".equalsIgnoreCase(taskStatus) && !"Z".equalsIgnoreCase(taskStatus)) {
					String rowNo = String.valueOf(i + 1);
					errorRows.add(rowNo);
				}
			}
			if (errorRows.size() > 0) {
				String errorStr = String.format(ResManager.loadKDString("行 [%s] 任务状态不是未下达，不能删除。", "FaInventoryTaskRuleSetPlugin_0", "fi-fa-formplugin", new Object[0]), String.join(",", errorRows));
				this.getView().showErrorNotification(errorStr);
				e.setCancel(true);
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String type = ((AbstractOperate) args.getSource()).getOperateKey();
		if (type.equalsIgnoreCase("batchfillentry")) {
			
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String property = e.getProperty().getName();
		// Only the first change in the set is read, so a bulk change of several rows is handled by
		// its first entry alone.
		ChangeData changeData = e.getChangeSet()[0];
		if (KEY_SPLITFIELDS.equalsIgnoreCase(property)) {
			changedSplitField(changeData);
		}
	}
	
	private void changedSplitField(ChangeData changeData) {
		// A null value is treated as an empty selection. Blank items are removed before splitting,
		// so ",a,,b" becomes the shown columns a and b.
		String fields = (String)changeData.getNewValue();
		fields = fields == null ? "" : fields;
		fields = removeBlankItem(fields);
		List<String> showFields = Arrays.asList(fields.split(","));
		setVisiableFields(showFields);
	}
	
	private void setVisiableFields(List<String> showFields) {
		Map<String, LocaleString> entryCols = getComboMapData();
		// Every combo key not selected is hidden, so after each change exactly the chosen split
		// columns are visible.
		List<String> hiddenFields = entryCols.keySet().stream().filter(key -> !showFields.contains(key)).collect(Collectors.toList());
		if (showFields.size() > 0) {
			setVisiable(true, showFields, this.getView());
		}
		if (hiddenFields.size() > 0) {
			setVisiable(false, hiddenFields, this.getView());
		}
	}
	
	/**
	 * Rebuilds the entry from the rule: existing rows are deleted first, then one row is created
	 * per incoming row, and only the fields listed in splitfields are copied.
	 */
	private void setInitData(InventoryTaskRule inventoryTaskRule) {
		IDataModel model = this.getModel();
		model.setValue(KEY_RULENAME, inventoryTaskRule.getRulename());
		String splitfields = inventoryTaskRule.getSplitfields();
		if (StringUtils.isNotEmpty(splitfields)) {
			model.setValue(KEY_SPLITFIELDS, splitfields);
		}
		List<String> splitfieldList = Arrays.asList(splitfields.split(","));
		model.deleteEntryData(KEY_TASKRULEENTITY);
		for (InventoryTaskRuleRow row : inventoryTaskRule.getEntryRows()) {
			int rowIndex = model.createNewEntryRow(KEY_TASKRULEENTITY);
			for (String field : splitfieldList) {
				if (StringUtils.isBlank(field)) {
					continue;
				}
				Boolean isMulBaseFlag = isMulBasedata(field);
				if (isMulBaseFlag) {
					// Multi-value fields hold comma-separated IDs. Example: "101,,102" loses its
					// blank item and is set as the array [101, 102].
					if (row.getSplitFieldMap() != null && row.getSplitFieldMap().get(field) != null) {
						String mulBaseStr = removeBlankItem(row.getSplitFieldMap().get(field));
						if (!StringUtils.isEmpty(mulBaseStr)) {
							Object[] assetTypeArray = Arrays.stream(mulBaseStr.split(",")).map(Long::valueOf).toArray();
							model.setValue(field, assetTypeArray, rowIndex);
						}
					}
				} else {
					// Single-value fields hold one ID as text and are set as a Long; an empty text
					// leaves the cell empty.
					String str = row.getSplitFieldMap().get(field);
					if (StringUtils.isNotEmpty(str)) {
						model.setValue(field, Long.valueOf(str), rowIndex);
					}
				}
			}	
			model.setValue(KEY_INVENTPERSON, row.getInventperson(), rowIndex);
			// An empty status defaults to "A", so rows without a status stay editable and
			// deletable.
			String taskStatus = StringUtils.isEmpty(row.getTaskStatus()) ? "A" : row.getTaskStatus();
			model.setValue(KEY_TASKSTATUS, taskStatus, rowIndex);
			model.setValue(KEY_TASKID, row.getTaskId(), rowIndex);
		}
	}
	
	/**
	 * Only split fields that are also fa_card_real combo keys are shown; when splitfields is
	 * blank, the show list stays empty and every combo column is hidden.
	 */
	private void setVisiable(InventoryTaskRule inventoryTaskRule) {
		IDataModel model = this.getModel();
		String fields = inventoryTaskRule.getSplitfields();
		List<String> showFields = new ArrayList<String>();
		if (!StringUtils.isBlank(fields)) {
			String[] fieldArr = fields.split(",");
			Map<String, LocaleString> entryCols = getComboMapData();
			for (String field : fieldArr) {
				if (entryCols.containsKey(field)) {
					showFields.add(field);
				}
			}
		}
		setVisiableFields(showFields);
	}
	
	/**
	 * Issued rows, those with a status other than A or Z, get their split columns and person cell
	 * disabled one by one. If any row is issued the splitfields combo is disabled, so the split
	 * basis cannot change under issued tasks.
	 */
	private void setEnable() {
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(KEY_TASKRULEENTITY);
		IFormView view = this.getView();
		Boolean enableFlag = Boolean.TRUE;
		if (rowCount > 0) {
			// getEntryCols(false) leaves out the person column, so it is added back to be locked
			// along with the split columns.
			List<String> entryCols = getEntryCols(false);
			entryCols.add(KEY_INVENTPERSON);
			
			for (int i = 0; i < rowCount; i++) {
				String taskStatus = model.getValue(KEY_TASKSTATUS, i).toString();
				Boolean assigned = !"A".equalsIgnoreCase(taskStatus) && !"Z".equalsIgnoreCase(taskStatus);
				if (assigned) {
					enableFlag = Boolean.FALSE;
				}
				for (String field : entryCols) {
					view.setEnable(Boolean.valueOf(!assigned), i, new String[] { field });
				}
			}
		}
		view.setEnable(enableFlag, new String[] { KEY_SPLITFIELDS });
	}
	
	/**
	 * Sends one client call to the entry grid: a "visible" method whose argument lists a {k: key,
	 * vi: flag} pair per key. Only the client display changes; model data is untouched.
	 */
	private void setVisiable(Boolean vi, List<String> keys, IFormView view) {
		List<Map<String, Object>> allfieldMap = new ArrayList<Map<String, Object>>(keys.size());
		for (String key : keys) {
			Map<String, Object> fieldMap = new HashMap<String, Object>();
			fieldMap.put("k", key);
			fieldMap.put("vi", vi);
			allfieldMap.add(fieldMap);
		}
		Map<String, Object> fieldMaps = new HashMap<String, Object>();
		fieldMaps.put("v", allfieldMap);
		fieldMaps.put("o", "126");
		Object[] fieldArr = new Object[] { fieldMaps };
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		clientViewProxy.invokeControlMethod(KEY_TASKRULEENTITY, "visible", new Object[] { fieldArr });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();

		// The dialog stays open when validation fails; checkSetData has already shown the reason.
		if (KEY_BTNOK.equalsIgnoreCase(ctlSource.getKey())) {

			Boolean checkResult = checkSetData();
			if (checkResult) {
				setReturnData();	
			}
        } else if (KEY_BTNCANCEL.equalsIgnoreCase(ctlSource.getKey())) {
        	this.getView().close();
        }
	
	}
	
	/**
	 * Builds the returned rule from the form. Each split field becomes a comma-joined list of IDs,
	 * and a field with no value gets an empty string.
	 */
	private void setReturnData() {
		IDataModel model = this.getModel();
		InventoryTaskRule taskRule = new InventoryTaskRule();
		
		if (null != model.getValue(KEY_RULENAME)) {
			taskRule.setRulename(model.getValue(KEY_RULENAME).toString().trim());
		}
		if (null != model.getValue(KEY_SPLITFIELDS)) {
			taskRule.setSplitfields(removeBlankItem(model.getValue(KEY_SPLITFIELDS).toString()));
		}
		
		// splitfields is not null here because checkSetData rejects an empty split basis before
		// this runs.
		List<String> splitfieldList = Arrays.asList(taskRule.getSplitfields().split(","));
		List<InventoryTaskRuleRow> rows = new ArrayList<InventoryTaskRuleRow>();
		int rowCount = model.getEntryRowCount(KEY_TASKRULEENTITY);
		if (rowCount > 0) {
			for (int i = 0; i < rowCount; i++) {
				InventoryTaskRuleRow row = new InventoryTaskRuleRow();
				row.setSplitFieldMap(new LinkedHashMap<String, String>());
				for (String field : splitfieldList) {
					Set<Long> pks = getFieldPKs(field, i);
					// IDs pass through a HashSet, so their order in the text is not kept. Example:
					// IDs 5 and 9 may come out as "5,9" or "9,5".
					Set<String> pkStrs = pks.stream().map(pk -> pk.toString()).collect(Collectors.toSet());
					row.getSplitFieldMap().put(field, String.join(",", pkStrs));
				}
				// The person's ID is read from the model and stored as a Long on the row.
				row.setInventperson(Long.valueOf(this.getModel().getValue(Fa.join("_", new String[] {KEY_INVENTPERSON, "Id"}), i).toString()));
				row.setTaskStatus(this.getModel().getValue(KEY_TASKSTATUS, i).toString());
				Object taskId = this.getModel().getValue(KEY_TASKID, i);
				// taskId is copied only when it has a non-empty value; otherwise the row keeps the
				// value InventoryTaskRuleRow starts with.
				if (taskId != null && !StringUtils.isEmpty(taskId.toString())) {
					row.setTaskId(StringUtils.isEmpty(taskId.toString()) ? 0L : Long.parseLong(taskId.toString()));
				}
				rows.add(row);
			}
		}
		taskRule.setEntryRows(rows);
		String jsonStr = SerializationUtils.toJsonString(taskRule);
		// The parent receives the JSON text, and the dialog closes only after it has been handed
		// over.
		this.getView().returnDataToParent(jsonStr);
		this.getView().close();
	}
	
	/**
	 * Checks in order the name, the split fields, that rows exist, and then for each row its
	 * emptiness, overlap with earlier rows and its person. The first failure shows a notification
	 * and returns false.
	 */
	private Boolean checkSetData() {
		IDataModel model = this.getModel();
		// Rows holding no data are cleared before counting, so blank rows neither count as content
		// nor fail the per-row checks.
		model.clearNoDataRow();
		String ruleName = model.getValue(KEY_RULENAME).toString().trim();
		if (StringUtils.isEmpty(ruleName)) {
			this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "FaInventoryTaskRuleSetPlugin_1", "fi-fa-formplugin", new Object[0]));
        	return false;
		}
		Object splitFieldsObj = model.getValue(KEY_SPLITFIELDS);
		if (splitFieldsObj == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("拆分依据不能为空。", "FaInventoryTaskRuleSetPlugin_2", "fi-fa-formplugin", new Object[0]));
			return false;
			
		}
		String splitFields = removeBlankItem(splitFieldsObj.toString());
		List<String> splitfieldList = Arrays.asList(splitFields.split(","));
		int rowCount = model.getEntryRowCount(KEY_TASKRULEENTITY);
		if (rowCount == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("任务拆分详情不能为空。", "FaInventoryTaskRuleSetPlugin_3", "fi-fa-formplugin", new Object[0]));
        	return false;
		}
		
		List<String> unionKeys = new ArrayList<String>();
		// The asset type tree is loaded once and shared by both the union pass and the per-row
		// expansion.
		Map<Long, List<Long>> subAssetTypeMap = FaAssetTypeUtils.getSubAssetTypeMap();
		Map<String, Set<Long>> allFieldValue = getAllFieldValue(splitfieldList, subAssetTypeMap);
		for (int i = 0; i < rowCount; i++) {
			 Boolean isEmptyRow = isEmptyRow(i, splitfieldList);
			 if (isEmptyRow) {
				 this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，拆分依据字段不能同时为空。", "FaInventoryTaskRuleSetPlugin_4", "fi-fa-formplugin", new Object[0]), i + 1));
				 return false;
			 }
			 // Each row becomes a list of combination strings. A string already produced by an
			 // earlier row means the two rows overlap. Example: fields a and b, row 1 a=20 with b
			 // empty, row 2 a empty with b=30; both rows yield "a:20,b:30", so row 2 fails.
			 List<String> curRowKVs = getFieldRowStr(i, splitfieldList, subAssetTypeMap, allFieldValue);
			 Boolean repeatFlag = curRowKVs.stream().anyMatch(kvStr -> unionKeys.contains(kvStr));
			 if (repeatFlag) {
				 this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，任务拆分存在重复。", "FaInventoryTaskRuleSetPlugin_5", "fi-fa-formplugin", new Object[0]), i + 1));
				 return false;
			 }
			 unionKeys.addAll(curRowKVs);
			 Object inventperson = this.getModel().getValue(KEY_INVENTPERSON, i);
			 if (inventperson == null) {
				 this.getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行，盘点负责人不能为空。", "FaInventoryTaskRuleSetPlugin_6", "fi-fa-formplugin", new Object[0]), i + 1));
				 return false;
			 }
		}
		
		return true;
	}
	
	/**
	 * Collects, per split field, the union of IDs used in any row; this union stands in for an
	 * empty cell. For assetcat each chosen ID is expanded with getAllSubAssetTypes, so a parent
	 * category and its children can be seen to overlap.
	 */
	private Map<String, Set<Long>> getAllFieldValue(List<String> fields, Map<Long, List<Long>> subAssetTypeMap) {
		Map<String, Set<Long>> result = new HashMap<String, Set<Long>>();
		IDataModel model = this.getModel();
		int rowCount = model.getEntryRowCount(KEY_TASKRULEENTITY);
		for (int i = 0; i < rowCount; i++) {
			for (String field : fields) {
				Set<Long> curIdSet = new HashSet<Long>();
				Set<Long> pks = getFieldPKs(field, i);
				curIdSet.addAll(pks);	
				if (field.equalsIgnoreCase("assetcat")) {
					for (long pk : pks) {
						List<Long> allSubAssetTypes = FaAssetTypeUtils.getAllSubAssetTypes(subAssetTypeMap, pk);
						curIdSet.addAll(allSubAssetTypes);
					}
				}
				result = putFieldValue(field, curIdSet, result);
			}
		}
		return result;
	}
	
	/**
	 * Merges into the existing set for the key, or stores a new copy of the IDs, and returns the
	 * same map it was given.
	 */
	private Map<String, Set<Long>> putFieldValue(String key, Set<Long> curIds, Map<String, Set<Long>> fieldMap) {
		if (fieldMap.containsKey(key)) {
			fieldMap.get(key).addAll(curIds);
		} else {
			Set<Long> curSet = new HashSet<Long>();
			curSet.addAll(curIds);
			fieldMap.put(key, curSet);
		}
		return fieldMap;
	}
	
	/**
	 * A single-value field yields at most one ID, and 0 means no value, so it is left out.
	 */
	private Set<Long> getFieldPKs(String field, int index) {
		Set<Long> result = new HashSet<Long>();
		Boolean mulBaseFlag = isMulBasedata(field);
		if (mulBaseFlag) {					
			result = getMulDyPKs(field, index);					
		} else {					
			Long pkId = getDyPK(field, index);
			if (pkId != 0) {
				result.add(pkId);
			}
		}
		return result;
	}
	private Set<Long> getMulDyPKs(String field, int index) {
		Set<Long> result = new HashSet<Long>();			
		// Each item of a multi-value collection carries the referenced ID under fbasedataid_id.
		DynamicObjectCollection dys = (DynamicObjectCollection)this.getModel().getValue(field, index);
		if (dys != null && dys.size() > 0) {
			for (DynamicObject dy : dys) {
				Long id = dy.getLong("fbasedataid_id");
				result.add(id);
			}
		}
		return result;
	}	
	private Long getDyPK(String field, int index) {
		Object fieldDy = this.getModel().getValue(field, index);
		// A null cell maps to 0, which getFieldPKs treats as empty.
		return fieldDy == null ? 0L : ((DynamicObject)fieldDy).getLong("id");
	}
	
	/**
	 * Expands one row into its covered combinations, one "field:id" part per field joined with
	 * commas in split-field order. An empty cell covers every ID the field has in any row,
	 * assetcat IDs are expanded to sub types, and a field empty in all rows is skipped.
	 */
	private List<String> getFieldRowStr(int index, List<String> fields, Map<Long, List<Long>> subAssetTypeMap, Map<String, Set<Long>> allFieldValue) {
		List<String> result = new ArrayList<String>();
		List<String> tempRowStrs = new ArrayList<String>();
		for (String field : fields) {
			if (allFieldValue.get(field).size() == 0) {
				continue;
			}
			Set<Long> curFieldIdSet = new HashSet<Long>();
			Set<Long> pks = getFieldPKs(field, index);	
			if (pks.size() == 0) {
				curFieldIdSet.addAll(allFieldValue.get(field));
			} else {
				if (field.equalsIgnoreCase("assetcat")) {
					for (long pk : pks) {
						List<Long> allSubAssetTypes = FaAssetTypeUtils.getAllSubAssetTypes(subAssetTypeMap, pk);
						curFieldIdSet.addAll(allSubAssetTypes);
					}
				} else {
					curFieldIdSet.addAll(pks);					
				}
			}					
			
			// The first non-skipped field seeds the list; each later field multiplies it. Example:
			// 2 IDs then 3 IDs give 6 strings.
			if (result.size() == 0) {
				for (long dyPK : curFieldIdSet) {
					result.add(String.format("%s:%s", field, dyPK));
				}
			} else {
				tempRowStrs.clear();
				for (long dyPK : curFieldIdSet) {
					String curPKStr = String.format("%s:%s", field, dyPK);
					for (String tempRowStr : result) {
						tempRowStrs.add(String.format("%s,%s", tempRowStr, curPKStr));
					}
				}	
				result.clear();
				result.addAll(tempRowStrs);
			}
		}
		return result;
	}
	
	/**
	 * A row is empty only when every non-blank split field has no value, whether a multi-value
	 * collection with no items or a null single value.
	 */
	Boolean isEmptyRow(int index, List<String> fields) {
		Boolean result = true;
		for (String field : fields) {
			if (StringUtils.isBlank(field)) {
				continue;
			}
			Boolean isMulBaseFlag = isMulBasedata(field);
			if (isMulBaseFlag) {
				DynamicObjectCollection assetTypes = (DynamicObjectCollection)this.getModel().getValue(field, index);
				if (assetTypes.size() > 0) {
					result = false;
					break;
				}
			} else {
				Object fieldDy = this.getModel().getValue(field, index);
				if (fieldDy != null) {
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Example: " a,,b, " is trimmed, split into a, an empty item and b (split drops the trailing
	 * empty item), and rejoined as "a,b".
	 */
	String removeBlankItem(String splitfields) {
		//去除逗号分隔字符串中的空项
		String[] fieldArr = splitfields.trim().split(",");
		List<String> fieldList = new ArrayList<String>(Arrays.asList(fieldArr));
		List<String> resultList = fieldList.stream().filter(str->!StringUtils.isEmpty(str)).collect(Collectors.toList());
		return String.join(",", resultList);
		
	}
	
	/**
	 * Offers as split choices the base-data columns of the entry, without person, status and task
	 * ID, that also appear as fa_card_real reference fields. Items keep the entry's column order
	 * and take their captions from the card field display names in the current language.
	 */
	private void fillBillCombo() {
		Map<String, LocaleString> itemDatas = getComboMapData();	
		List<String> entryCols = getEntryCols(false);
		List<ComboItem> billItems = new ArrayList<ComboItem>(entryCols.size());
		for (String col : entryCols) {
			if (!itemDatas.containsKey(col)) {
				continue;
			}
			ComboItem billItem = new ComboItem();
			billItem.setValue(col);
			billItem.setCaption(new LocaleString(Lang.get().toString(), itemDatas.get(col)));
			billItems.add(billItem);
		}
		ComboEdit billEditor = this.getView().getControl(KEY_SPLITFIELDS);
		billEditor.setComboItems(billItems);
	}
	
	/**
	 * With allFlag every entry property name is returned. Without it, only base-data and multi
	 * base-data properties are returned, minus the person, status and task ID columns.
	 */
	private List<String> getEntryCols(Boolean allFlag) {
		List<String> result = new ArrayList<String>();
		DynamicObjectType dyTypes = this.getModel().getDataEntity()
				.getDynamicObjectCollection(KEY_TASKRULEENTITY).getDynamicObjectType();
		List<String> noMatchFields = Arrays.asList(new String[]{KEY_INVENTPERSON, KEY_TASKSTATUS, KEY_TASKID});
		for (IDataEntityProperty property : dyTypes.getProperties()) {
			String name = property.getName();
			if (allFlag) {
				result.add(name);
			} else {
				Boolean isBaseField = property instanceof MulBasedataProp || property instanceof BasedataProp;
				if (isBaseField && !noMatchFields.contains(name)) {
					result.add(name);
				}
			}						 
		}	
		
		return result;
	}
	
	/**
	 * Looks the name up among the entry's properties and returns true only for a multi base-data
	 * property.
	 */
	private Boolean isMulBasedata(String propertyName) {
		DynamicObjectType dyTypes = this.getModel().getDataEntity()
				.getDynamicObjectCollection(KEY_TASKRULEENTITY).getDynamicObjectType();
		DataEntityPropertyCollection propertys = dyTypes.getProperties();
		IDataEntityProperty property = propertys.get(propertyName);
		return property instanceof MulBasedataProp;
	}
	
	ArrayList<Map.Entry<String, LocaleString>> getComboData() {
		Map<String, LocaleString> comboItemMap = getComboMapData();
		return sortComboMap(comboItemMap);
	}
	
	/**
	 * Orders entries by field key in natural string order. The cast below holds because the list
	 * is created as an ArrayList.
	 */
	private ArrayList<Map.Entry<String, LocaleString>> sortComboMap(Map<String, LocaleString> map) {
		List<Map.Entry<String, LocaleString>> entries = new ArrayList<Map.Entry<String, LocaleString>>(map.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, LocaleString>>() {
			public int compare(Map.Entry<String, LocaleString> obj1, Map.Entry<String, LocaleString> obj2) {
				return obj1.getKey().compareTo(obj2.getKey());
			}
		});
		return (ArrayList<Map.Entry<String, LocaleString>>)entries;
	}
	
	/**
	 * Reads the fa_card_real field metadata and keeps reference-type fields (base data, assistant
	 * data, organisations, users, creator, modifier, unit, currency), keyed by field name with
	 * display names as values. The LinkedHashMap keeps metadata order.
	 */
	private Map<String, LocaleString> getComboMapData() {
		Map<String, LocaleString> result = new LinkedHashMap<String, LocaleString>();
		List<String> removeFields = new ArrayList<String>();
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("fa_card_real");
		Map<String, IDataEntityProperty> fieldsMap = mainType.getFields();
		for (Map.Entry<String, IDataEntityProperty> property : fieldsMap.entrySet()) {
			DynamicProperty prop = (DynamicProperty)property.getValue();
			String name = prop.getName();
			if (removeFields != null && removeFields.contains(name)) {
				continue;
			}
			if (prop instanceof BasedataProp || prop instanceof AssistantProp || prop instanceof OrgProp || prop instanceof MulBasedataProp 
					|| prop instanceof MainOrgProp || prop instanceof CreaterProp || prop instanceof ModifierProp || 
					prop instanceof UserProp || prop instanceof UnitProp || prop instanceof CurrencyProp) {
				result.put(prop.getName(), prop.getDisplayName());
			}	
		}
		
		return result;
	}
	
	
}
