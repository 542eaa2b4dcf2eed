/*
 * Turns a spreadsheet header into a tree of column-to-property mappings for a bill and its
 * entries. It then folds each parsed data row into a JSON object, with entry and sub-entry lines
 * collected in JSON arrays under the entry names. A mapping is built once through a create method,
 * either from a legacy name row whose cells read "display # property.suffix" or from a name row of
 * "property.suffix" plus a separate title row. push is then called once per sheet row, in order,
 * together with the previous row. ColInfo objects from header parsing are shared by reference
 * between the bill-level and entry-level mappings and are filled in while the mapping is built,
 * and in the newer format the top level also gets entry mappings shaped after the
 * "fa_lease_contract" entity's entries.
 */
package kd.fi.fa.formplugin.lease;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Each instance maps one entity level: cols holds the columns of its own simple properties, and
 * entries holds one child instance for each entry property that matched at least one column.
 */
public class ImportEntityMapping extends kd.bos.form.plugin.impt.ImportEntityMapping {
    /** The log. */
    private static Log log = LogFactory.getLog(ImportEntityMapping.class);

    /** The entity type. */
    private DynamicObjectType entityType;
    /** The cols. */
    private Map<String, ColInfo> cols = new HashMap<>();
    /** The entries. */
    private Map<String, ImportEntityMapping> entries = new HashMap<>();
    /** The is new format. */
    private boolean isNewFormat;
    /** The Constant NUMBER. */
    private static final String NUMBER = "number";

    /** The Constant ROWNUM. */
    private static final String ROWNUM = "rowNum";

    /** The Constant IMPORTPROP. */
    private static final String IMPORTPROP = "importprop";

    /**
     * Creates the mapping from a name row in the "display name # property" format.
     *
     * @param entityType the entity type
     * @param nameRow the name row
     * @return the import entity mapping
     */
    @Deprecated
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow) {
        // Legacy header parsing: only cells containing " # " become columns.
        Map<String, ColInfo> names = getEntityPropertyNames(entityType, nameRow);
        // The legacy builder only hands the option map down to nested entries and never reads it,
        // so an empty one is enough.
        return createMapping(entityType, names, nameRow, new HashMap(0));
    }

    /**
     * Creates the mapping.
     *
     * @param entityType the entity type
     * @param names the names
     * @param nameRow the name row
     * @param option the option
     * @return the import entity mapping
     */
    private static ImportEntityMapping createMapping(DynamicObjectType entityType, Map<String, ColInfo> names,
        Map<Integer, String> nameRow, Map<String, Object> option) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        mapping.entityType = entityType;
        for (IDataEntityProperty prop : entityType.getProperties()) {
            String propName = prop.getName();
            // Entry properties recurse into the entry's item type with the same names map, so a
            // column can match at any level where its property name occurs.
            if (prop instanceof EntryProp) {
                ImportEntityMapping entry =
                    createMapping(((EntryProp)prop).getDynamicCollectionItemPropertyType(), names, nameRow, option);
                // An entry with no matched columns is dropped, so it gets no child mapping and no
                // array in the output.
                if (!entry.cols.isEmpty()) {
                    mapping.entries.put(propName, entry);
                }
            } else {
                // 分录的id/pid列按“分录名_属性名”映射
                boolean isEntryId =
                    entityType instanceof EntryType && ("id".equalsIgnoreCase(propName) || "pid".equalsIgnoreCase(propName));
                // Entry id and pid columns are looked up as entryName_id or entryName_pid so they
                // do not collide with the bill's own id and pid; for example, an entry named e1
                // reads its id from the column named e1_id.
                ColInfo colInfo = names.get(isEntryId ? entityType.getName() + "_" + propName : propName);
                if (colInfo != null) {
                    if (prop instanceof FlexProp) {
                        // For a flex field, the column's own index is added to flexColIndex with
                        // its suffix and the display text before " # " without asterisks, so
                        // pushDataOver sees the first flex column together with the later ones of
                        // that property.
                        String displayName = nameRow.get(colInfo.getIndex()).split(" # ")[0].replace("*", "");
                        colInfo.getFlexColIndex().put(colInfo.getIndex(),
                            new String[] {colInfo.getBasedataProp(), displayName});
                    } else if (prop instanceof IBasedataField) {
                        // For a basedata field, the suffix is turned into a real property of the
                        // referenced type, and each extra column's suffix is converted the same
                        // way; an array with fewer than two elements is left alone.
                        String imptPropName = convertBasePropName(prop, colInfo.getBasedataProp());
                        colInfo.setBasedataProp(imptPropName);
                        for (String[] colsplit : colInfo.getFlexColIndex().values()) {
                            if (colsplit != null && colsplit.length >= 2) {
                                colsplit[0] = convertBasePropName(prop, colsplit[0]);
                            }
                        }
                    }
                    // The ColInfo is the same object held in the names map, so setting its
                    // property here also changes it for any other mapping holding that instance.
                    colInfo.setProperty(prop);
                    mapping.cols.put(propName, colInfo);
                }

            }
        }
        log.info("mapping", mapping);
        return mapping;
    }

    /**
     * Convert base prop name.
     *
     * @param prop the prop
     * @param basedataProp the basedata prop
     * @return the string
     */
    private static String convertBasePropName(IDataEntityProperty prop, String basedataProp) {
        // Returns the suffix unchanged when the referenced type has a property of that name;
        // otherwise name and number become the type's declared name and number properties, and any
        // other suffix passes through as is.
        if (((IBasedataField)prop).getComplexType().getProperties().get(basedataProp) != null) {
            return basedataProp;
        }
        String propName = basedataProp;
        // The cast assumes the referenced type is a BasedataEntityType whenever the suffix is not
        // one of its properties.
        BasedataEntityType refPropType = (BasedataEntityType)((IBasedataField)prop).getComplexType();
        if ("name".equals(propName)) {
            propName = refPropType.getNameProperty();
        } else if ("number".equals(propName)) {
            propName = refPropType.getNumberProperty();
        }
        return propName;
    }

    /**
     * Parses name row cells of the form "display name # property.suffix".
     *
     * @param entityType the entity type
     * @param nameRow the name row
     * @return the entity property names
     */
    private static Map<String, ColInfo> getEntityPropertyNames(DynamicObjectType entityType, Map<Integer, String> nameRow) {
        // Parses legacy header cells; for example, "*Asset # asset.number" at column 3 gives
        // property asset, display Asset, suffix number and must-input true, because the cell
        // starts with an asterisk.
        Map<String, ColInfo> names = new HashMap<>();
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            Integer i = entry.getKey();
            String fullName = entry.getValue();
            if (StringUtils.isNotBlank(fullName) && fullName.contains(" # ")) {
                String[] tempName = fullName.split(" # ");
                String[] tempNameSplit = tempName[1].split("\\.");
                String propertyDisplayName = tempName[0].replace("*", "");
                String propertyName = tempNameSplit[0];
                // When the part after " # " has no dot, the suffix is empty.
                String endFix = tempNameSplit.length > 1 ? tempNameSplit[1] : "";
                // The first column of a property becomes its ColInfo; later columns of the same
                // property, such as asset.name after asset.number, go into that ColInfo's
                // flexColIndex as [suffix, display name] keyed by column index.
                ColInfo colInfo = names.get(propertyName);
                if (colInfo != null) {
                    // 同一属性的后续列（弹性域或拆分列）记入 flexColIndex
                    Map<Integer, String[]> idx = colInfo.getFlexColIndex();
                    idx.put(i, new String[] {endFix, propertyDisplayName});
                } else {
                    // A blank display part falls back to the property name as display name.
                    names.put(propertyName, new ColInfo(i.intValue(),
                        StringUtils.isNotBlank(propertyDisplayName) ? propertyDisplayName : propertyName,
                        fullName.startsWith("*"), endFix));
                }
            }
        }
        return names;
    }

    /**
     * Creates the mapping.
     *
     * @param entityType the entity type
     * @param nameRow the name row
     * @param titleRow the title row
     * @return the import entity mapping
     */
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow,
        Map<Integer, String> titleRow) {

        // Delegates with an empty option map, so no multi-language or key-field filtering applies.
        return create(entityType, nameRow, titleRow, new HashMap(0));
    }

    /**
     * Creates the mapping.
     *
     * @param entityType the entity type
     * @param nameRow the name row
     * @param titleRow the title row
     * @param option the option
     * @return the import entity mapping
     */
    public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow,
        Map<Integer, String> titleRow, Map<String, Object> option) {
        // New-format path: property names come from nameRow, and display texts with their
        // asterisks come from titleRow at the same column index.
        Map<String, ColInfo> names = getEntityPropertyNames(nameRow, titleRow);
        return createMapping(entityType, names, option);
    }

    /**
     * Creates the mapping.
     *
     * @param entityType the entity type
     * @param names the names
     * @param option the option
     * @return the import entity mapping
     */
    private static ImportEntityMapping createMapping(DynamicObjectType entityType, Map<String, ColInfo> names,
        Map<String, Object> option) {
        ImportEntityMapping mapping = new ImportEntityMapping();
        mapping.entityType = entityType;
        mapping.isNewFormat = true;
        // With ForUpdateMultiLangFields set to true, only multi-language properties, the key
        // fields, id and pid are mapped, and every other column is ignored.
        boolean forMultiLang = Boolean.TRUE.equals(option.get("ForUpdateMultiLangFields"));// 导入多语字段默认忽略必填、忽略非多语列数据
        String keyfields = (String)option.get("KeyFields");
        // KeyFields is a comma-separated list of property names; a missing or blank value gives an
        // empty set.
        Set<String> keyFieldSet = StringUtils.isNotBlank(keyfields) ? new HashSet(Arrays.asList(keyfields.split(",")))
            : new HashSet();

        // The property walk runs once for each parsed column name; results are stored by property
        // name, so later passes replace earlier ones built from the same names map.
        for (Map.Entry nameMap : names.entrySet()) {
            String name = (String)nameMap.getKey();
            // Columns whose name contains changeitems_ are kept under the raw name with no
            // property attached, so pushDataOver writes their cell text as a plain value.
            if (name.contains("changeitems_")) {
                ColInfo nameCol = (ColInfo)nameMap.getValue();
                mapping.cols.put(name, nameCol);
            }
            for (IDataEntityProperty prop : entityType.getProperties()) {
                String propName = prop.getName();
                if (prop instanceof EntryProp) {
                    ImportEntityMapping entry = createMapping(
                        ((EntryProp)prop).getDynamicCollectionItemPropertyType(), names, option);
                    if (!entry.cols.isEmpty()) {
                        mapping.entries.put(propName, entry);
                    }
                } else {
                    if (forMultiLang && !(prop instanceof MuliLangTextProp) && !keyFieldSet.contains(propName)
                        && !"id".equals(propName) && !"pid".equals(propName)) {
                        continue;// 多语只支持多语列、关键字段、id、pid
                    }
                    // 分录的id/pid列按“分录名_属性名”映射
                    boolean isEntryId =
                        entityType instanceof EntryType && ("id".equalsIgnoreCase(propName) || "pid".equalsIgnoreCase(propName));
                    // Same entryName_id and entryName_pid lookup as in the legacy builder.
                    ColInfo colInfo = names.get(isEntryId ? entityType.getName() + "_" + propName : propName);
                    if (colInfo != null) {
                        if (prop instanceof FlexProp) {
                            // Unlike the legacy builder, the display name comes from the title
                            // stored in the ColInfo, and basedata suffixes are not converted here.
                            String displayName = colInfo.getDisplayName();
                            colInfo.getFlexColIndex().put(colInfo.getIndex(),
                                new String[] {colInfo.getBasedataProp(), displayName});
                        }
                        colInfo.setProperty(prop);
                        mapping.cols.put(propName, colInfo);
                    }
                }
            }
        }
        // 按租赁合同的分录格式封装分录映射 (on the bill's own level only, not again in each entry)
        MainEntityType leaseEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
        for (IDataEntityProperty leaseProp : leaseEntityType.getProperties()) {
            String leasePropName = leaseProp.getName();
            if (leaseProp instanceof EntryProp && !(entityType instanceof EntryType)) {
                // createEntityMapping is used so nested levels neither run this lease loop again
                // nor pick up changeitems_ columns.
                ImportEntityMapping entry = createEntityMapping(
                    ((EntryProp)leaseProp).getDynamicCollectionItemPropertyType(), names, option);
                if (!entry.cols.isEmpty()) {
                    mapping.entries.put(leasePropName, entry);
                }
            }
        }
        return mapping;
    }

    /**
     * Creates the entity mapping.
     *
     * @param entityType the entity type
     * @param names the names
     * @param option the option
     * @return the import entity mapping
     */
    private static ImportEntityMapping createEntityMapping(DynamicObjectType entityType, Map<String, ColInfo> names,
        Map<String, Object> option) {
        // Same matching as the new-format createMapping, but with a single pass over the
        // properties and without the changeitems_ and lease-contract steps.
        ImportEntityMapping mapping = new ImportEntityMapping();
        mapping.entityType = entityType;
        mapping.isNewFormat = true;
        boolean forMultiLang = Boolean.TRUE.equals(option.get("ForUpdateMultiLangFields"));
        String keyfields = (String)option.get("KeyFields");
        Set<String> keyFieldSet = StringUtils.isNotBlank(keyfields) ? new HashSet(Arrays.asList(keyfields.split(",")))
            : new HashSet();
        for (IDataEntityProperty prop : entityType.getProperties()) {
            String propName = prop.getName();
            if (prop instanceof EntryProp) {
                ImportEntityMapping entry =
                    createEntityMapping(((EntryProp)prop).getDynamicCollectionItemPropertyType(), names, option);
                if (!entry.cols.isEmpty()) {
                    mapping.entries.put(propName, entry);
                }
            } else {
                // Same multi-language filter as the bill level: with the flag on, only
                // multi-language, key, id and pid properties are mapped.
                if (forMultiLang && !(prop instanceof MuliLangTextProp) && !keyFieldSet.contains(propName)
                    && !"id".equals(propName) && !"pid".equals(propName)) {
                    continue;// 多语只支持多语列、关键字段、id、pid
                }
                // 分录的id/pid列按“分录名_属性名”映射
                boolean isEntryId =
                    entityType instanceof EntryType && ("id".equalsIgnoreCase(propName) || "pid".equalsIgnoreCase(propName));
                ColInfo colInfo = names.get(isEntryId ? entityType.getName() + "_" + propName : propName);
                if (colInfo != null) {
                    if (prop instanceof FlexProp) {
                        String displayName = colInfo.getDisplayName();
                        colInfo.getFlexColIndex().put(colInfo.getIndex(),
                            new String[] {colInfo.getBasedataProp(), displayName});
                    }
                    colInfo.setProperty(prop);
                    mapping.cols.put(propName, colInfo);
                }
            }
        }
        return mapping;
    }

    /**
     * Gets the entity property names.
     *
     * @param nameRow the name row
     * @param titleRow the title row
     * @return the entity property names
     */
    private static Map<String, ColInfo> getEntityPropertyNames(Map<Integer, String> nameRow,
        Map<Integer, String> titleRow) {
        Map<String, ColInfo> names = new HashMap<>();
        for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
            Integer i = entry.getKey();
            String fullName = entry.getValue();
            // Expects a title for every non-blank name cell, because the title is used directly.
            String fullTitle = titleRow.get(i);
            if (StringUtils.isNotBlank(fullName)) {
                // For example, name "asset.number" with title "*Asset" gives property asset,
                // suffix number, display Asset and must-input true; here the asterisk is read from
                // the title, not from the name.
                String[] tempNameSplit = fullName.split("\\.");
                String propertyDisplayName = fullTitle.replace("*", "");
                String propertyName = tempNameSplit[0];
                String endFix = tempNameSplit.length > 1 ? tempNameSplit[1] : "";
                // As in the legacy parser, a repeated property adds its column to the first
                // ColInfo's flexColIndex.
                ColInfo colInfo = names.get(propertyName);
                if (colInfo != null) {
                    // 同一属性的后续列（弹性域或拆分列）记入 flexColIndex
                    Map<Integer, String[]> idx = colInfo.getFlexColIndex();
                    idx.put(i, new String[] {endFix, propertyDisplayName});
                } else {
                    names.put(propertyName, new ColInfo(i.intValue(),
                        StringUtils.isNotBlank(propertyDisplayName) ? propertyDisplayName : propertyName,
                        fullTitle.startsWith("*"), endFix));
                }
            }
        }
        return names;
    }

    @Deprecated
    public List<String> push(Map<Integer, String> row, JSONObject data) {
        // Legacy row push without a row number, so -1 is written as rowNum.
        return pushOver(row, data, -1);
    }

    @Deprecated
    public List<String> push(SheetHandler.ParsedRow curRow, JSONObject data) {
        return pushOver(curRow.getData(), data, curRow.getRowNum());
    }

    /**
     * Push over.
     *
     * @param row the row
     * @param data the data
     * @param rowNum the row num
     * @return the list
     */
    @Deprecated
    private List<String> pushOver(Map<Integer, String> row, JSONObject data, int rowNum) {
        List<String> logs = new ArrayList<>(16);
        try {
            // In this legacy variant, a row whose bill-level columns are all blank continues the
            // previous bill, so the bill fields are not written again.
            boolean sameOne = isEntityEmpty(row);
            if (!sameOne) {
                data.put(ROWNUM, rowNum);
                pushDataOver(row, data);
            }

            for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
                String entryKey = entry.getKey();
                // getEntryRowsOver makes sure an array exists under each entry name, even if no
                // row is added to it.
                JSONArray entryRows = getEntryRowsOver(data, entryKey);

                ImportEntityMapping entryMapping = entry.getValue();
                // A new entry line is tried unless both the bill columns and this entry's columns
                // are blank.
                boolean sameEntry = sameOne && entryMapping.isEntityEmpty(row);
                if (!sameEntry) {
                    JSONObject entryRow = new JSONObject();
                    entryRow.put(ROWNUM, rowNum);
                    boolean entryRowEmpty = entryMapping.pushDataOver(row, entryRow);
                    if (!entryRowEmpty) {
                        entryRows.add(entryRow);
                    }
                }

                // Sub-entries always attach to the last entry line, so a row that only fills
                // sub-entry columns adds a sub-entry line under the most recent entry line.
                if (entryRows.size() > 0) {
                    JSONObject entryRow = entryRows.getJSONObject(entryRows.size() - 1);
                    for (Map.Entry<String, ImportEntityMapping> subentry : entryMapping.entries.entrySet()) {
                        String subEntryKey = subentry.getKey();
                        JSONArray subEntryRows = getEntryRowsOver(entryRow, subEntryKey);

                        ImportEntityMapping subEntryMapping = subentry.getValue();
                        JSONObject subRow = new JSONObject();
                        subRow.put(ROWNUM, rowNum);
                        boolean subEntryRowEmpty = subEntryMapping.pushDataOver(row, subRow);
                        if (!subEntryRowEmpty) {
                            subEntryRows.add(subRow);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is logged and turned into one message: the KDBizException text when it
            // is one, otherwise a localized generic parse-failure text. A non-empty list therefore
            // means the row failed, possibly after part of its data was already written.
            log.warn(e);
            String errMsg = ResManager.loadKDString("解析失败，请查日志分析", "ImportEntityMapping_0", "fi-fa-formplugin");
            logs.add(e instanceof KDBizException ? e.getMessage() : errMsg);
        }
        return logs;
    }

    @Deprecated
    public List<String> push(SheetHandler.ParsedRow prevRow, Map<Integer, String> row, JSONObject data) {
        // Previous parsed row with the current row as a plain map; rowNum is written as -1.
        return pushOver(prevRow, row, data, -1);
    }

    /**
     * Pushes the current row into the data, comparing it with the previous row.
     *
     * @param prevRow the prev row
     * @param curRow the cur row
     * @param data the data
     * @return the error messages
     */
    public List<String> push(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow curRow, JSONObject data) {
        // Main entry point, called once per sheet row in order; prevRow may be null, and then the
        // row always starts a new bill.
        Map<Integer, String> row = curRow.getData();
        int rowNum = curRow.getRowNum();
        return pushOver(prevRow, row, data, rowNum);
    }

    /**
     * Push over.
     *
     * @param prevRow the prev row
     * @param row the row
     * @param data the data
     * @param rowNum the row num
     * @return the list
     */
    private List<String> pushOver(SheetHandler.ParsedRow prevRow, Map<Integer, String> row, JSONObject data, int rowNum) {
        List<String> logs = new ArrayList<>(16);
        try {
            // isSameOne decides whether this row continues the bill already in data; if not, the
            // bill columns and this row's number are written into data, replacing earlier values
            // under the same keys.
            boolean sameOne = isSameOne(prevRow, row);
            if (!sameOne) {
                data.put(ROWNUM, rowNum);
                pushDataOver(row, data);
            }

            // Entries are processed even when the bill row is new, so the first line of a bill can
            // also carry its first entry line.
            for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
                String entryKey = entry.getKey();
                JSONArray entryRows = getEntryRowsOver(data, entryKey);

                ImportEntityMapping entryMapping = entry.getValue();
                // For example, when this row repeats the previous row's bill columns, the entry
                // mapping's own isSameOne is checked; an entry mapping without sub-entries returns
                // false there, so a new entry line is tried.
                boolean sameEntry = sameOne && entryMapping.isSameOne(prevRow, row);
                if (!sameEntry) {
                    JSONObject entryRow = new JSONObject();
                    entryRow.put(ROWNUM, rowNum);
                    // The entry line is appended only if at least one of its columns has a
                    // non-blank value.
                    boolean entryRowEmpty = entryMapping.pushDataOver(row, entryRow);
                    if (!entryRowEmpty) {
                        entryRows.add(entryRow);
                    }
                }

                if (entryRows.size() > 0) {
                    JSONObject entryRow = entryRows.getJSONObject(entryRows.size() - 1);
                    // Sub-entry lines are not merged: each row whose sub-entry part is non-empty
                    // adds one line under the last entry line.
                    for (Map.Entry<String, ImportEntityMapping> subentry : entryMapping.entries.entrySet()) {
                        String subEntryKey = subentry.getKey();
                        JSONArray subEntryRows = getEntryRowsOver(entryRow, subEntryKey);

                        ImportEntityMapping subEntryMapping = subentry.getValue();
                        JSONObject subRow = new JSONObject();
                        subRow.put(ROWNUM, rowNum);
                        boolean subEntryRowEmpty = subEntryMapping.pushDataOver(row, subRow);
                        if (!subEntryRowEmpty) {
                            subEntryRows.add(subRow);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Same error handling as the legacy push.
            log.warn(e);
            String errMsg = ResManager.loadKDString("解析失败，请查日志分析", "ImportEntityMapping_0", "fi-fa-formplugin");
            logs.add(e instanceof KDBizException ? e.getMessage() : errMsg);
        }
        return logs;
    }

    /**
     * Gets the entry rows over.
     *
     * @param data the data
     * @param key the key
     * @return the entry rows over
     */
    private JSONArray getEntryRowsOver(JSONObject data, String key) {
        JSONArray entry;
        // Returns the array stored under key, first storing an empty one when the key is absent,
        // so rows pushed into the same data object append to the same array.
        if (data.containsKey(key)) {
            entry = data.getJSONArray(key);
        } else {
            entry = new JSONArray();
            data.put(key, entry);
        }
        return entry;
    }

    /** The flex properties. */
    private Map<Integer, Map<String, FlexProperty>> flexProperties = new HashMap<>();

    /**
     * Push data over.
     *
     * @param row the row
     * @param data the data
     * @return true, if the row is empty
     * @throws KDBizException the KD biz exception
     */
    private boolean pushDataOver(Map<Integer, String> row, JSONObject data) throws KDBizException {
        // Writes every mapped column of this level into data and returns true when no written
        // value is non-blank. Plain columns absent from the row are skipped, but flex and
        // multi-language columns are always processed, because their values can come from several
        // cells listed in flexColIndex.
        boolean rowEmpty = true;
        for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
            ColInfo colInfo = col.getValue();
            IDataEntityProperty prop = colInfo.getProperty();
            boolean isFlexProp = prop instanceof FlexProp;
            boolean isMultiLang = prop instanceof MuliLangTextProp;
            if (!isFlexProp && !isMultiLang && !row.containsKey(colInfo.getIndex())) {
                continue;
            }

            Object val = null;
            Map<String, Object> flexVal = null;

            if (isFlexProp) {
                flexVal = new HashMap<>();
                Map<Integer, String[]> colIndex = colInfo.getFlexColIndex();
                if (isNewFormat) {
                    // New format: flex columns are taken in ascending column order, so the
                    // dimension-name column of each group comes first.
                    List<Integer> list = new ArrayList<>(colIndex.size());
                    colIndex.keySet().forEach(i -> list.add(i));
                    Collections.sort(list);
                    // Dimension metadata is cached in flexProperties per flex type id for the life
                    // of this mapping, keyed by the localized value of each dimension's name,
                    // which is what the sheet's dimension-name cell must contain.
                    Map<String, FlexProperty> flexPropertyMap = flexProperties.get(((FlexProp)prop).getFlexTypeId());
                    if (flexPropertyMap == null) {
                        Map<String, FlexProperty> tempFlexPropertyMap = new HashMap<>();
                        FlexEntityMetaUtils.getFlexProperties(((FlexProp)prop).getFlexTypeId()).forEach(item -> {
                            // Dimensions with a blank name are left out of the lookup.
                            if (StringUtils.isNotBlank(item.getName())) {
                                tempFlexPropertyMap.put(item.getName().getLocaleValue(), item);
                            }
                        });
                        flexProperties.put(((FlexProp)prop).getFlexTypeId(), tempFlexPropertyMap);
                        flexPropertyMap = tempFlexPropertyMap;
                    }
                    // 每个维度占三列：维度名、编码、名称
                    for (int i = 0; i < list.size(); i += 3) {
                        int index = list.get(i).intValue();
                        Object v = row.get(index);
                        if (StringUtils.isNotBlank(v)) {
                            // A dimension name that matches no dimension of this flex type is only
                            // logged, and that group adds nothing.
                            if (flexPropertyMap.containsKey(v)) {
                                FlexProperty fp = flexPropertyMap.get(v);
                                String flexColName = (String)v;
                                String valueType = fp.getValueType();
                                // For value types "1" and "2", an item map records number and/or
                                // name; importprop becomes number when a number is given,
                                // otherwise name.
                                if ("1".equals(valueType) || "2".equals(valueType)) {
                                    Map<String, Object> item = (Map<String, Object>)flexVal.get(flexColName);
                                    if (item == null) {
                                        item = new HashMap<>();
                                        flexVal.put(flexColName, item);
                                    }
                                    if (StringUtils.isNotBlank(row.get(index + 1))) {
                                        item.put(IMPORTPROP, NUMBER);
                                        item.put(NUMBER, row.get(index + 1));
                                    }
                                    if (StringUtils.isNotBlank(row.get(index + 2))) {
                                        if (StringUtils.isBlank(item.get(IMPORTPROP))) {
                                            item.put(IMPORTPROP, "name");
                                        }
                                        item.put("name", row.get(index + 2));
                                    }
                                } else {
                                    // Any other value type stores the group's third cell directly
                                    // under the dimension name.
                                    flexVal.put(flexColName, row.get(index + 2));
                                }
                            } else {
                                log.error(String.format(
                                    "----警告：引入的弹性域维度已丢失。维度不存在或者录入的维度“%s”与弹性域字段的弹性域类型不一致：%s", v,
                                    flexPropertyMap.keySet()));
                            }
                        }
                    }
                } else {
                    // Legacy format: each column of the property that is present in the row is
                    // handled on its own, and the dimension key is the text after the first dot in
                    // the stored display name, so that text must contain a dot.
                    for (Map.Entry<Integer, String[]> entry : colIndex.entrySet()) {
                        if (row.containsKey(entry.getKey())) {
                            String flexColName = entry.getValue()[1].split("\\.")[1];
                            String importprop = entry.getValue()[0];
                            Object v = row.get(entry.getKey());
                            // A column with a suffix contributes to an item map under importprop;
                            // a blank cell still creates the item map but sets nothing in it.
                            if (StringUtils.isNotBlank(importprop)) {
                                Map<String, Object> item = (Map<String, Object>)flexVal.get(flexColName);
                                if (item == null) {
                                    item = new HashMap<>();
                                    flexVal.put(flexColName, item);
                                }
                                if (StringUtils.isNotBlank(v)) {
                                    item.put(IMPORTPROP, importprop);
                                    item.put(entry.getValue()[0], v);
                                }
                            } else {
                                // A column without a suffix stores its cell as the dimension
                                // value.
                                flexVal.put(flexColName, v);
                            }
                        }
                    }
                }

                // An empty flex map leaves val null, so the column is written as null rather than
                // as an empty object.
                if (!flexVal.isEmpty()) {
                    val = flexVal;
                }
            } else if (isMultiLang) {
                flexVal = new HashMap<>();
                Object v = row.get(colInfo.index);
                if (row.containsKey(colInfo.index)) {
                    // The main column is keyed by its suffix, or by the current request language
                    // when it has none, and each extra column by its own suffix; for example,
                    // name.zh_CN and name.en give a map with keys zh_CN and en.
                    flexVal.put(StringUtils.isNotBlank(colInfo.basedataProp) ? colInfo.basedataProp
                        : RequestContext.get().getLang().name(), v);
                }
                Map<Integer, String[]> colIndex = colInfo.getFlexColIndex();
                for (Map.Entry<Integer, String[]> entry : colIndex.entrySet()) {
                    v = row.get(entry.getKey());
                    if (row.containsKey(entry.getKey())) {
                        flexVal.put(entry.getValue()[0], v);
                    }
                }
                // The column is skipped, and its key is not written, when it is required or
                // produced no values and the map lacks the current language; so a required
                // multi-language value is written only when the current language is supplied.
                if ((colInfo.isMustInput() || flexVal.isEmpty())
                    && !flexVal.containsKey(RequestContext.getOrCreate().getLang().name())) {
                    continue;
                }
                val = flexVal;
            } else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
                // Basedata: an object with importprop set to the column's suffix and the cell
                // stored under that suffix, plus each split column's cell under its own suffix.
                Object v = row.get(colInfo.getIndex());
                if (row.containsKey(colInfo.getIndex())) {
                    boolean nullVal = true;
                    JSONObject jsonData = new JSONObject();
                    jsonData.put(IMPORTPROP, colInfo.getBasedataProp());
                    jsonData.put(colInfo.getBasedataProp(), v);
                    if (StringUtils.isNotBlank(v)) {
                        nullVal = false;
                    }
                    // Split columns present in the row are added even when blank; the whole object
                    // becomes null when every one of its cells is blank.
                    for (Map.Entry<Integer, String[]> splitCol : colInfo.getFlexColIndex().entrySet()) {
                        v = row.get(splitCol.getKey());
                        if (row.containsKey(splitCol.getKey())) {
                            jsonData.put(splitCol.getValue()[0], v);
                        }
                        if (nullVal && StringUtils.isNotBlank(v)) {
                            nullVal = false;
                        }
                    }
                    val = nullVal ? null : jsonData;
                }
            } else {
                // Any other property, including changeitems_ columns with no property, takes the
                // raw cell text.
                val = row.get(colInfo.getIndex());
            }

            // The key is written even when val is null.
            data.put(col.getKey(), val);
            if (StringUtils.isNotBlank(val)) {
                rowEmpty = false;
            }
        }
        return rowEmpty;
    }

    /**
     * 判断该行在本映射的所有列上是否都为空.
     *
     * @param row 解析行数据
     * @return true, 代表空行
     */
    @Deprecated
    public boolean isEntityEmpty(Map<Integer, String> row) {
        // True when every mapped column of this level is blank or missing in the row; columns of
        // child entries are not checked.
        boolean isEmpty = true;
        for (Map.Entry<String, ColInfo> entry : cols.entrySet()) {
            if (StringUtils.isNotBlank(row.get(entry.getValue().getIndex()))) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * The Class ColInfo.
     */
    public static class ColInfo {

        /** The index. */
        private int index;

        /** The display name. */
        private String displayName;

        /** The must input. */
        private boolean mustInput;

        /** The basedata prop. */
        private String basedataProp;

        /** The property. */
        private IDataEntityProperty property;

        /** The flex col index. */
        private Map<Integer, String[]> flexColIndex = new HashMap<>();

        /**
         * Gets the index.
         *
         * @return the index
         */
        public int getIndex() {
            return index;
        }

        /**
         * Sets the index.
         *
         * @param index the new index
         */
        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Checks if is must input.
         *
         * @return true, if is must input
         */
        public boolean isMustInput() {
            return mustInput;
        }

        /**
         * Sets the must input.
         *
         * @param mustInput the new must input
         */
        public void setMustInput(boolean mustInput) {
            this.mustInput = mustInput;
        }

        /**
         * Gets the basedata prop.
         *
         * @return the basedata prop
         */
        public String getBasedataProp() {
            return basedataProp;
        }

        /**
         * Sets the basedata prop.
         *
         * @param basedataProp the new basedata prop
         */
        public void setBasedataProp(String basedataProp) {
            this.basedataProp = basedataProp;
        }

        /**
         * Instantiates a new col info.
         *
         * @param index the index
         * @param mustInput the must input
         * @param basedataProp the basedata prop
         */
        @Deprecated
        public ColInfo(int index, boolean mustInput, String basedataProp) {
            // Legacy constructor; the display name stays null.
            this.index = index;
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        /**
         * Instantiates a new col info.
         *
         * @param index the index
         * @param displayName the display name
         * @param mustInput the must input
         * @param basedataProp the basedata prop
         */
        public ColInfo(int index, String displayName, boolean mustInput, String basedataProp) {
            this.index = index;
            this.displayName = displayName;
            this.mustInput = mustInput;
            this.basedataProp = basedataProp;
        }

        /**
         * Gets the property.
         *
         * @return the property
         */
        public IDataEntityProperty getProperty() {
            return property;
        }

        /**
         * Sets the property.
         *
         * @param property the new property
         */
        public void setProperty(IDataEntityProperty property) {
            this.property = property;
        }

        /**
         * Gets the flex col index.
         *
         * @return the flex col index
         */
        public Map<Integer, String[]> getFlexColIndex() {
            return flexColIndex;
        }

        /**
         * Sets the flex col index.
         *
         * @param flexColIndex the new flex col index
         */
        public void setFlexColIndex(Map<Integer, String[]> flexColIndex) {
            this.flexColIndex = flexColIndex;
        }

        /**
         * Gets the display name.
         *
         * @return the display name
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * Sets the display name.
         *
         * @param displayName the new display name
         */
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    /**
     * Checks if is same one.
     *
     * @param prevRow the prev row
     * @param row the row
     * @return true, if is same one
     */
    public boolean isSameOne(SheetHandler.ParsedRow prevRow, Map<Integer, String> row) {
        // Decides whether row continues the unit begun by prevRow: true when all of this level's
        // columns are blank, or when they equal prevRow's after trimming and some child entry has
        // data in the row.
        if (prevRow == null || entries.isEmpty()) {// 无分录不关注重复问题。 不同行必定不同元素。
            return false;
        }
        boolean entityEmpty = true;// 表体不存在
        boolean sameOne = true;// 解析单元相同
        for (Map.Entry<String, ColInfo> entry : cols.entrySet()) {
            Integer i = entry.getValue().getIndex();
            if (entityEmpty && StringUtils.isNotBlank(row.get(i))) {
                entityEmpty = false;
            }
            // After one column differs, scanning goes on until a non-blank column is found,
            // because the result also depends on whether the level is empty.
            if (sameOne && !equalsStringOver(prevRow.get(i), row.get(i))) {// 值不同则不是同一解析单元
                sameOne = false;
            } else if (!entityEmpty && !sameOne) {
                break;// 不唯一且非空行。退出遍历
            }
        }
        // Example: previous bill cells A, B and this row A, B with entry cells filled gives true;
        // A, C gives false; an all-blank bill part gives true; A, B with entry cells blank gives
        // false, so its bill columns are written again.
        return entityEmpty || sameOne && hasEntryDataOver(row);// 空行|分录存在数据
    }

    /**
     * Checks for entry data over.
     *
     * @param data the data
     * @return true, if successful
     */
    private boolean hasEntryDataOver(Map<Integer, String> data) {
        // True as soon as any child entry has a non-blank value in one of its own columns; columns
        // of deeper sub-entries are not checked.
        for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
            String entryKey = entry.getKey();
            ImportEntityMapping entryMapping = entry.getValue();
            if (!entryMapping.isEntityEmpty(data)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equals string over.
     *
     * @param v1 the first value
     * @param v2 the second value
     * @return true, if successful
     */
    private boolean equalsStringOver(String v1, String v2) {
        // Compares after trimming, so null, empty and whitespace-only strings all count as equal
        // to each other.
        if (v1 == null || (v1 = v1.trim()).isEmpty()) {
            return v2 == null || v2.trim().isEmpty();
        } else {
            return v2 != null && v1.equals(v2.trim());
        }
    }
}
