/*
 * Builds a lease change import template as an XLSX workbook in memory and saves it to the
 * temporary file cache, then returns a download URL that openUrl can pass to the client. export
 * creates one sheet: setTableHead fills the title row 0 and the instruction row 1, and setTable
 * fills the field key row 2 and the label row 3. setTable joins the caller's fixed fields with the
 * change items configured for the lease contract, then appends columns for the fields of that
 * contract's entries. Combo fields also get drop-down lists through dropDownBox. writeFile
 * serializes the workbook and names it with getTempFilename.
 */
package kd.fi.fa.formplugin.lease;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.fa.cache.CacheHelper;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class LeaseChgExportUtil {

    public LeaseChgExportUtil() {
    }

    public void openUrl(String url, IFormView formView) {
        // The URL is opened on the client through an openUrl view action, such as the download
        // address that export returns.
        formView.getService(IClientViewProxy.class).addAction("openUrl", url);
    }

    /**
     * 导出模版
     *
     * @param fieldList    需要导出的字段
     * @param caption      模版显示的名字
     * @param exportDataId 要导出的数据
     * @return 模版文件的下载地址
     */
    public String export(List<String> fieldList, String caption, List<Long> exportDataId) {
        XSSFWorkbook wb = new XSSFWorkbook();
        //创建
        XSSFSheet sheet = wb.createSheet("sheet1");
        // POI measures row height in twentieths of a point, so 400 gives a 20-point default row;
        // the width is counted in characters.
        sheet.setDefaultColumnWidth(20);
        sheet.setDefaultRowHeight((short) 400);
        // setTableHead must run before setTable, because setTable writes entry names into row 0,
        // which setTableHead creates. If the order were reversed, sheet.getRow(0) in setTable
        // would return null.
        setTableHead(wb, sheet);
        setTable(wb, sheet, fieldList, null);
        //保存文件
        try {
            // An IOException from writing or caching is rethrown as a KDBizException that carries
            // the stack trace text.
            return writeFile(wb, caption);
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * 表头
     */
    private void setTableHead(XSSFWorkbook wb, XSSFSheet sheet) {
        //第一行样式
        XSSFCellStyle style = getColumnStyle(wb);
        //第2行样式
        XSSFCellStyle style1 = wb.createCellStyle();
        XSSFFont font1 = wb.createFont();
        font1.setFontName(ResManager.loadKDString("宋体", "LeaseChgExportUtil_0",
            "fi-fa-formplugin", new Object[0]));
        font1.setFontHeightInPoints((short) 12);
        // Red 12-point text sets the instruction row apart from the title row.
        font1.setColor(IndexedColors.RED.index);
        style1.setFont(font1);
        // Row 0 holds the bill title in cell 0 and later the entry names that setTable adds; row 1
        // holds the instruction text.
        XSSFRow row = sheet.createRow(0);
        XSSFRow row1 = sheet.createRow(1);
        // 1200 twentieths of a point makes the instruction row 60 points tall.
        row1.setHeight((short) 1200);
        //第1行第1个单元格
        XSSFCell cell = row.createCell(0);
        XSSFCell cell1 = row1.createCell(0);
        cell.setCellValue(ResManager.loadKDString("租赁变更单 # fa_lease_change_bill",
            "LeaseChgExportUtil_1", "fi-fa-formplugin", new Object[0]));
        cell.setCellStyle(style);
        //第2行第1个单元格
        cell1.setCellValue(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求2、红色带星号（*）的字段为必录字段" + "3、第二行第一个单元格输入#SetNULL，启用单元格输入NULL清空字段。",
            "LeaseChgExportUtil_2", "fi-fa-formplugin", new Object[0]));
        cell1.setCellStyle(style1);
    }

    /**
     * 字段
     */
    private void setTable(XSSFWorkbook wb, XSSFSheet sheet, List<String> fieldList, DynamicObjectCollection dataRows) {
        // This style is shared by the key cells in row 2 and the entry name cells in row 0. style1
        // gives the grey fill to the label cells of row 3.
        XSSFCellStyle style = getColumnStyle(wb);
        //灰色的字段说明
        XSSFCellStyle style1 = wb.createCellStyle();
        style1.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style1.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        XSSFFont font1 = wb.createFont();
        font1.setFontName("Calibri");
        font1.setFontHeightInPoints((short) 11);
        style1.setFont(font1);
        //第3行
        XSSFRow row = sheet.createRow(2);
        //第4行
        XSSFRow row1 = sheet.createRow(3);

        // Field keys are looked up among the lease contract's properties, not the change bill's.
        // The leasechg_ keys therefore find no property and keep only the text the switch writes.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("fa_lease_contract");
        DataEntityPropertyCollection propertyCol = dataEntityType.getProperties();

        QFilter qchangeType = new QFilter("topic", "=", "fa_lease_contract");
        // Every change item whose topic is fa_lease_contract adds its number to fieldList, which
        // changes the caller's list. These items follow the iteration order of the returned map
        // and come after the caller's fields.
        Map<Object, DynamicObject> changeitemCol = BusinessDataServiceHelper.loadFromCache("fa_change_item", new QFilter[]{qchangeType});
        for (Map.Entry<Object, DynamicObject> dy : changeitemCol.entrySet()) {

            DynamicObject value = dy.getValue();
            String number = value.getString("number");

            fieldList.add(number);
        }


        //需要导入的分录
        List<String> importEntryList = new ArrayList<>(1);
        // index is the next free column in rows 2 and 3 for non-entry fields. Entry fields are
        // laid out after this loop, starting past the last column used.
        int index = 0;
        for (int i = 0; i < fieldList.size(); ++i) {
            String number = fieldList.get(i);
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            // Entry properties get no column in this pass; their names are collected so that the
            // second pass can lay out their fields.
            if (null != property && property instanceof EntryProp) {
                importEntryList.add(property.getName());
            } else {
                //单元格和样式
                XSSFCell cell = row.createCell(index);
                cell.setCellStyle(style);
                XSSFCell cell1 = row1.createCell(index);
                cell1.setCellStyle(style1);
                // The switch fills text only for the six fixed leasechg_ keys. For any other key
                // it writes nothing, and the cells stay blank unless the property branch below
                // fills them.
                switch (number) {
                    case "leasechg_billno":
                        cell.setCellValue("billno");
                        cell1.setCellValue(ResManager.loadKDString("*单据编号", "LeaseChgExportUtil_3",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    case "leasechg_org.number":
                        cell.setCellValue("org.number");
                        cell1.setCellValue(ResManager.loadKDString("*资产组织", "LeaseChgExportUtil_4",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    case "leasechg_leasecontract.number":
                        cell.setCellValue("leasecontract.number");
                        cell1.setCellValue(ResManager.loadKDString("*原合同", "LeaseChgExportUtil_5",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    case "leasechg_effectivedate":
                        cell.setCellValue("effectivedate");
                        cell1.setCellValue(ResManager.loadKDString("*变更生效日", "LeaseChgExportUtil_6",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    case "leasechg_creator":
                        cell.setCellValue("creator");
                        cell1.setCellValue(ResManager.loadKDString("创建人", "LeaseChgExportUtil_7",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    case "leasechg_remark":
                        cell.setCellValue("remark");
                        cell1.setCellValue(ResManager.loadKDString("备注", "LeaseChgExportUtil_8",
                            "fi-fa-formplugin", new Object[0]));
                        break;
                    default:
                        break;
                }
                // A key with no contract property still takes a column, so a change-item number
                // with no matching property leaves a blank column. For example, the six fixed keys
                // fill columns 0 to 5, and the first change item goes into column 6.
                if (property == null) {
                    ++index;
                } else {
                    String changeitems = "changeitems_";
                    String changeName = ResManager.loadKDString("可变更项目_", "LeaseChgExportUtil_9",
                        "fi-fa-formplugin", new Object[0]);
                    String exportProp;
                    // Base-data values are imported by number, so their key gets a .number suffix.
                    // A base-data property named p becomes changeitems_p.number, and its label is
                    // the translated prefix plus the property's display name.
                    if (property instanceof BasedataProp) {
                        exportProp = changeitems + property.getName()+".number";
                        LocaleString name = property.getDisplayName();
                        cell.setCellValue(exportProp);
                        cell1.setCellValue(changeName + name.getLocaleValue());
                    } else {
                        exportProp = changeitems + property.getName();
                        LocaleString name = property.getDisplayName();
                        cell.setCellValue(exportProp);
                        cell1.setCellValue(changeName + name.getLocaleValue());
                    }
                    ++index;
                }
            }
        }
        // Second pass: each entry's fields are appended to the right of every column written so
        // far, including those of earlier entries.
        for (String number : importEntryList) {
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            if (property instanceof EntryProp) {
                // POI returns the last cell index plus one, which is the first free column. If
                // columns 0 to 6 are used, this gives 7.
                int lastCellNum = row.getLastCellNum();
                String entryName = property.getName();
                DynamicObjectType entryPropType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProps = entryPropType.getProperties();
                //第1行，分录所在列
                XSSFRow topRow = sheet.getRow(0);
                // The entry name goes into row 0, above the first column of that entry's fields.
                XSSFCell entryCell = topRow.createCell(lastCellNum);
                entryCell.setCellValue(entryName);
                entryCell.setCellStyle(style);

                // The else-if chain runs in this order, so a property that matches an earlier type
                // takes that branch. A property that is not importable, or that matches none of
                // the types, gets no column and does not advance lastCellNum.
                for (IDataEntityProperty entry : entryProps) {
                    boolean importable;
                    String entryExportProp;
                    LocaleString name;
                    XSSFCell cell;
                    XSSFCell cell1;
                    if (entry instanceof AmountProp) {
                        importable = ((AmountProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }

                        entryExportProp = entry.getName();
                        name = entry.getDisplayName();
                        cell = row.createCell(lastCellNum);
                        cell1 = row1.createCell(lastCellNum);
                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);
                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);
                        ++lastCellNum;
                    } else if (entry instanceof ComboProp) {
                        importable = ((ComboProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }

                        entryExportProp = entry.getName();
                        name = entry.getDisplayName();
                        cell = row.createCell(lastCellNum);
                        cell1 = row1.createCell(lastCellNum);
                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);
                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);
                        // The drop-down is applied to rows 1 through 10000 of this one column.
                        int size = 10000;
                        List<ValueMapItem> items = ((ComboProp) entry).getComboItems();
                        List<String> dropDownBoxList = new ArrayList(16);

                        // The options are the combo items' names in the current locale, in the
                        // order getComboItems returns them.
                        for (ValueMapItem item : items) {
                            String localeValue = item.getName().getLocaleValue();
                            dropDownBoxList.add(localeValue);
                        }

                        String[] dropDownBoxArray = new String[dropDownBoxList.size()];
                        dropDownBox(sheet, size, lastCellNum, lastCellNum, dropDownBoxList.toArray(dropDownBoxArray));
                        ++lastCellNum;
                    } else if (entry instanceof BasedataProp) {
                        importable = ((BasedataProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }

                        // Base-data entry fields are keyed by number, like the base-data change
                        // items above.
                        entryExportProp = entry.getName() + ".number";
                        name = entry.getDisplayName();
                        cell = row.createCell(lastCellNum);
                        cell1 = row1.createCell(lastCellNum);
                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);
                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);
                        ++lastCellNum;
                    } else if (entry instanceof FieldProp) {
                        importable = ((FieldProp) entry).isImportable();
                        if (!importable) {
                            continue;
                        }

                        entryExportProp = entry.getName();
                        name = entry.getDisplayName();
                        cell = row.createCell(lastCellNum);
                        cell1 = row1.createCell(lastCellNum);
                        cell.setCellValue(entryExportProp);
                        cell.setCellStyle(style);
                        cell1.setCellValue(name.getLocaleValue());
                        cell1.setCellStyle(style1);
                        ++lastCellNum;
                    }
                }
            }
        }
    }

    /**
     * Adds an explicit-list validation to the columns from beginCol to endCol, over rows 1 to
     * size, so those cells offer the given values as a drop-down.
     */
    private void dropDownBox(XSSFSheet sheet, int size, int beginCol, int endCol, String[] dropDownBoxValue) {
        // 数据有效性控制
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(sheet);
        // 设置下拉框的固定值
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper.createExplicitListConstraint(dropDownBoxValue);
        // 设置下拉框作用的区域
        CellRangeAddressList addressList = new CellRangeAddressList(1, size, beginCol, endCol);
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        sheet.addValidationData(validation);
    }

    /**
     * 保存文件
     */
    private String writeFile(XSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String url;
        try {
            // The workbook is written completely into memory and then copied into an input stream
            // for the temp file cache. The finally block closes both streams even if saving fails.
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The file name comes from getTempFilename, which builds it from the caption passed to
            // export.
            url = CacheHelper.getTempFileCache().saveAsUrl(this.getTempFilename(formName), inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }

        }

        return url;
    }

    /**
     * 临时文件名
     */
    private String getTempFilename(String formName) {
        // "HH" is the 24-hour clock, so a morning and an evening export get different names.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        // The name joins the caption, a timestamp down to the millisecond and the current user
        // name with hyphens, then adds the .xlsx extension.
        return formName + "-" + currDateTime + "-" + userName + ".xlsx";
    }

    /**
     * 第一行样式
     */
    private XSSFCellStyle getColumnStyle(XSSFWorkbook wb) {
        // Each call creates a new style and font, so the title row and every setTable call get
        // their own style objects in the workbook.
        XSSFCellStyle columnStyle = wb.createCellStyle();
        columnStyle.setAlignment(HorizontalAlignment.LEFT);
        XSSFFont font = wb.createFont();
        font.setFontName(ResManager.loadKDString("宋体", "LeaseChgExportUtil_0",
            "fi-fa-formplugin", new Object[0]));
        font.setFontHeightInPoints((short) 12);
        columnStyle.setFont(font);
        return columnStyle;
    }
}
