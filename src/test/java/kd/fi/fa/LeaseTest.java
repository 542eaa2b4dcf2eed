/*
 * Tests for lease initialisation, its Excel and row import, the lease change list with its
 * template download and import, the field-mapping editor and the repair push, all on the lease
 * example for user 1001. Tests open forms through FormView, set the current org where defaults
 * depend on it, and check shown messages together with rows read back through QueryServiceHelper.
 * The template tests locate the generated workbook through the URL in the last shown message and
 * read or fill it with POI.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Lease initialisation, its import, and the lease change list with its template, on the example's
 * data (example/lease.json): Org A has a main book, Org B a lease contract init, Org D a lease
 * init and a contract.
 */
public class LeaseTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("lease", 1001L);
    }

    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /**
     * Reads the single init of an org and renders it as a string, so each assertion compares every
     * listed field at once.
     */
    private static String init(long org) {
        return QueryServiceHelper.queryOne("fa_lease_init", "number,name,depresystem,basecurrency,periodtype,startperiod,curperiod,"
                + "systemswitchday", new QFilter[] { new QFilter("org", "=", org) }).toString();
    }

    @Test
    public void newInitTakesTheMainBooksSettingsAndSaves() {
        // With current org 14 a new init starts with no org; with org 11 the org is filled and the
        // start period stays editable.
        kd.bos.context.RequestContext.get().setOrgId(14L);
        assertEquals(null, FormView.open("fa_lease_init").getModel().getValue("org"));
        kd.bos.context.RequestContext.get().setOrgId(11L);
        FormView view = FormView.open("fa_lease_init");
        assertEquals("enabled [startperiod]", last(view));
        // Org D has an init, the group is no leaf
        assertEquals(Arrays.asList(11L, 12L, 13L, 15L, 16L, 17L, 18L, 19L), view.f7("org", 0));
        // Periods 2 to 4 are offered; changing the period type clears the chosen start period.
        assertEquals(Arrays.asList(2L, 3L, 4L), view.f7("startperiod", 0));
        view.setValue("periodtype", 2L, 0);
        assertEquals(null, view.getModel().getValue("startperiod"));
        view.setValue("periodtype", 1L, 0);
        view.setValue("startperiod", 3L, 0);
        // The saved init copies the main book's depreciation system and currency, and its current
        // period equals the chosen start period 3.
        view.operate("save");
        assertEquals("{number=O11, name=Org A, depresystem=51, basecurrency=1, periodtype=1, startperiod=3, curperiod=3, "
                + "systemswitchday=2026-03-01 00:00:00.0}", init(11L));
    }

    @Test
    public void withoutABookTheContractInitGivesCurrencyAndSwitchDate() {
        // Org 12 has no book, so its currency comes from the contract init and stays locked, and
        // only period 3 is offered. The depreciation system has to be set by hand.
        FormView view = FormView.open("fa_lease_init");
        view.setValue("org", 12L, 0);
        assertEquals("locked [basecurrency]", last(view));
        assertEquals(Arrays.asList(3L), view.f7("startperiod", 0));
        view.setValue("depresystem", 51L, 0);
        view.pick(3L);
        view.operate("save");
        assertEquals("{number=O12, name=Org B, depresystem=51, basecurrency=1, periodtype=1, startperiod=3, curperiod=3, "
                + "systemswitchday=2026-03-01 00:00:00.0}", init(12L));
    }

    @Test
    public void anOrgEditedElsewhereIsRefusedUntilThatPageCloses() {
        // The first page holds org 13, so the second page is refused. Switching the second page to
        // 12, back to 13, then to 12 leaves it holding 12, which is why a third page is refused
        // for 12. Closing the first page frees 13.
        FormView first = FormView.open("fa_lease_init");
        first.setValue("org", 13L, 0);
        FormView second = FormView.open("fa_lease_init");
        second.setValue("org", 13L, 0);
        assertTrue(second.getShown().contains("message: 当前组织正在编辑资产账簿，暂时不能编辑租赁初始化。"));
        second.setValue("org", 12L, 0);
        second.setValue("org", 13L, 0);
        second.setValue("org", 12L, 0);
        FormView other = FormView.open("fa_lease_init");
        other.setValue("org", 12L, 0);
        assertTrue(other.getShown().contains("message: 当前组织正在编辑资产账簿，暂时不能编辑租赁初始化。"));
        first.close();
        FormView third = FormView.open("fa_lease_init");
        third.setValue("org", 13L, 0);
        assertEquals("enabled [startperiod]", last(third));
    }

    @Test
    public void savedInitsLockTheBookFields() {
        // Saved init 81 locks its start period. An init for org 11 that was saved and then closed
        // still opens with the start period enabled.
        FormView view = FormView.openBill("fa_lease_init", 81L);
        assertEquals("locked [startperiod]", last(view));
        FormView open = FormView.open("fa_lease_init");
        open.setValue("org", 11L, 0);
        open.operate("save");
        open.close();
        view = FormView.openBill("fa_lease_init", QueryServiceHelper.queryOne("fa_lease_init", "id",
                new QFilter[] { new QFilter("org", "=", 11L) }).getLong("id"));
        assertEquals("enabled [startperiod]", last(view));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void importSavesGoodRowsAndRefusesEachFault() throws Exception {
        // The import rows come from steps[0] of forms[5] in the example file; the casts follow
        // that JSON shape.
        Map<String, Object> example = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", "lease.json")), "UTF-8"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) ((List<Object>) ((Map<String, Object>)
                ((List<Object>) example.get("forms")).get(5)).get("steps")).get(0)).get("importRows");
        FormView page = FormView.openImport("fa_lease_init");
        page.importRows(rows);
        List<String> shown = page.getShown();
        // The last eight messages refuse rows 2 to 9, one fault each, in row order. Org 13's row
        // is the one saved: audited with status B and enabled.
        assertEquals(Arrays.asList("import row 2 refused: 当前引入存在相同的核算组织，请修改引入数据。",
                "import row 3 refused: 该组织已存在对应租赁初始化，不可以新增。", "import row 4 refused: 没有核算组织O10的引入权限。",
                "import row 5 refused: 不存在该期间类型，请确认录入是否正确。", "import row 6 refused: 不存在该会计期间，请确认录入是否正确。",
                "import row 7 refused: 启用期间(202613)不能为调整期。", "import row 8 refused: 该组织不存在编码为DS9的可用资产政策。",
                "import row 9 refused: 该组织下存在多个编码为DS2的资产政策。"), shown.subList(shown.size() - 8, shown.size()));
        assertEquals("{number=O13, name=Org C, status=B, enable=true, depresystem=51, startperiod=2, curperiod=2, "
                + "systemswitchday=2026-02-01 00:00:00.0}", QueryServiceHelper.queryOne("fa_lease_init",
                        "number,name,status,enable,depresystem,startperiod,curperiod,systemswitchday",
                        new QFilter[] { new QFilter("org", "=", 13L) }).toString());
    }

    @Test
    public void changeListKeepsItsSelectionAndDownloadsTheTemplate() throws Exception {
        FormView list = FormView.open("fa_lease_change_bill_list");
        // The org filter defaults to 10. Searching org 11 gives two rows, and the generate
        // operation reports ids 101 and 103 while the two rows stay selected.
        assertTrue(list.getShown().contains("org.id: default [10]"));
        List<Object> org11 = Collections.singletonList("11");
        Map<String, Object> column = new java.util.HashMap<>();
        column.put("FieldName", Collections.singletonList("org.id"));
        column.put("Value", org11);
        list.<kd.bos.filter.FilterContainer>getControl("filtercontainerap").search(
                Collections.singletonMap("customfilter", Collections.singletonList((Map) column)));
        assertEquals(2, list.getRows().size());
        list.selectRows(0, 1);
        list.operate("generateassetchange");
        assertTrue(list.getShown().contains("billlistap: selected [101, 103]"));
        assertEquals(2, list.getSelectedRows().size());

        list.itemClick("leasechange_excel");
        // The last message is "client openUrl " followed by a file URI; stripping the prefix gives
        // the path of the generated workbook.
        String url = last(list).substring("client openUrl ".length());
        try (InputStream in = Files.newInputStream(Paths.get(new URI(url))); XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            // In the template, row 0 holds the title and the entry name, row 2 the field keys, row
            // 3 the captions, and the first validation lists the pay types.
            assertEquals("租赁变更单 # fa_lease_change_bill", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("payplanentry", sheet.getRow(0).getCell(8).getStringCellValue());
            assertEquals(Arrays.asList("billno", "org.number", "leasecontract.number", "effectivedate", "creator", "remark",
                    "changeitems_lessor.number", "changeitems_leaseenddate", "payamount", "paytype", "account.number"), texts(sheet.getRow(2)));
            assertEquals("可变更项目_出租人", sheet.getRow(3).getCell(6).getStringCellValue());
            assertEquals("[租金, 押金]", Arrays.toString(sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));
        }
    }

    @Test
    public void filledTemplateImportsGoodBillsWithTheirEntriesAndReportsBadRows() throws Exception {
        FormView list = FormView.open("fa_lease_change_bill_list");
        list.itemClick("leasechange_excel");
        java.nio.file.Path template = Paths.get(new URI(last(list).substring("client openUrl ".length())));
        java.nio.file.Path filled = template.resolveSibling("test-" + template.getFileName());
        // Rows are written from sheet row 4, which the import reports as row 5. LCB-10's second
        // line has a blank header and adds a 200 entry to it. Every later row carries one fault:
        // unknown org, missing bill number, bad date, or bad pay type.
        String[][] rows = { { "LCB-10", "O11", "LC-1", "2026-05-01", "Li Lei", "", "SUP01", "", "1000", "租金", "6602" },
                { "", "", "", "", "", "", "", "", "200", "押金", "" }, { "LCB-11", "O99", "LC-1", "2026-05-01" },
                { "", "O11", "LC-1", "2026-05-01" }, { "LCB-13", "O11", "LC-1", "not a date" },
                { "LCB-14", "O11", "LC-1", "2026-05-01", "", "", "", "", "10", "奖金" } };
        try (InputStream in = Files.newInputStream(template); XSSFWorkbook book = new XSSFWorkbook(in);
                java.io.OutputStream out = Files.newOutputStream(filled)) {
            for (int r = 0; r < rows.length; r++) {
                Row row = book.getSheetAt(0).createRow(4 + r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            book.write(out);
        }
        FormView page = FormView.openImport("fa_lease_change_bill");
        page.importFile(filled.toString());
        List<String> shown = page.getShown();
        // Messages come in the order the import emits them, with row 8 first. The trailing id of
        // the saved message is removed so the comparison does not depend on the new id.
        assertEquals(Arrays.asList("import row 8 refused: 单据编号为必录项。", "import row 5 saved as", "import row 7 refused: org“O99”不存在。",
                "import row 9 refused: effectivedate的值“not a date”无效。", "import row 10 refused: paytype的值“奖金”无效。"),
                shown.subList(shown.size() - 5, shown.size()).stream().map(s -> s.replaceAll(" \\d+$", "")).collect(
                        java.util.stream.Collectors.toList()));
        // LCB-10 is saved with two pay-plan entries. Its creator is the current user 1001, not the
        // name in the sheet.
        assertEquals("[{creator=1001, changeitems_lessor=131, amount=1000, type=A}, {creator=1001, changeitems_lessor=131, amount=200, "
                + "type=B}]", QueryServiceHelper.query("fa_lease_change_bill", "creator,changeitems_lessor,payplanentry.payamount amount,"
                        + "payplanentry.paytype type", new QFilter[] { new QFilter("billno", "=", "LCB-10") }).toString());
    }

    @Test
    public void fieldMappingPicksTargetAndSourceFieldsAndKeepsPresetRows() {
        FormView view = FormView.open("fa_billfieldmapping");
        view.setValue("targetobj", 201L, 0);
        view.newRow("colsmap");
        // Row 0 is marked preset and maps lessor; clicking row 1's target column opens the tree
        // with every field except lessor.
        view.setValue("issysinite", true, 0);
        view.setValue("targetobjcol", "lessor", 0);
        view.newRow("colsmap");
        view.setValue("selecttype", "0", 1);
        view.click("targetobjcolno", 1);
        // the mapped lessor is left out
        assertEquals("[{\"id\":\"number\",\"text\":\"number\"},{\"id\":\"name\",\"text\":\"name\"},{\"id\":\"org\",\"text\":\"org\"},"
                + "{\"id\":\"leaseenddate\",\"text\":\"租赁结束日\"},{\"id\":\"rentfree\",\"text\":\"免租期\"},"
                + "{\"id\":\"payplanentry.payamount\",\"text\":\"付款金额\"},{\"id\":\"payplanentry.paytype\",\"text\":\"付款类型\"},"
                + "{\"id\":\"payplanentry.account\",\"text\":\"科目\"},{\"id\":\"payplanentry.note\",\"text\":\"备注\"}]",
                view.getOpened().get(0).getCustomParam("cols"));
        view.close("fa_colstree", "[{\"id\": \"leaseenddate\", \"text\": \"租赁结束日\"}]");
        // Choosing source fields needs a source bill first; with bill 202, only its date fields
        // are offered.
        view.click("sourcebillcolno", 1);
        assertEquals("tip: 来源单据为空，请先选择来源单据。", last(view));
        view.setValue("sourcebill", 202L, 0);
        view.click("sourcebillcolno", 1);
        // only the date fields of the source bill
        assertEquals("[{\"id\":\"effectivedate\",\"text\":\"effectivedate\"},{\"id\":\"changeitems_leaseenddate\","
                + "\"text\":\"changeitems_leaseenddate\"}]", view.getOpened().get(0).getCustomParam("cols"));
        view.close("fa_colstree", "[{\"id\": \"effectivedate\", \"text\": \"effectivedate\"}]");
        assertEquals("effectivedate", view.getModel().getValue("sourcebillcol", 1));
        // Once selecttype is set to 1, the field picker is refused for row 1.
        view.setValue("selecttype", "1", 1);
        view.click("sourcebillcolno", 1);
        assertEquals("tip: 取值方式非源单字段，无法选择字段名称。", last(view));
        // Deleting both selected rows removes neither, and deleting the preset row 0 alone is
        // refused. Only row 1 can be removed, which leaves one row.
        view.<kd.bos.form.control.EntryGrid>getControl("colsmap").selectRows(0, 1);
        view.operate("deleteentry");
        assertEquals(2, view.getModel().getEntryRowCount("colsmap"));
        view.deleteRow("colsmap", 0);
        assertEquals("tip: 系统预置数据无法删除。", last(view));
        view.deleteRow("colsmap", 1);
        assertEquals(1, view.getModel().getEntryRowCount("colsmap"));
    }

    @Test
    public void repairPushGivesTheReimbursementsTheUsersMainDepartment() {
        FormView list = FormView.open("fa_apply_repair_list");
        list.selectRows(0, 1);
        // Each selected repair becomes one reimbursement that takes the user's org, company and
        // position, sorted here by description. User 1002 has no main department, so the second
        // push fails and adds nothing.
        list.push("er_publicreimbursebill");
        assertEquals("[{description=RP-1, org=17, company=11, applierpositionstr=Engineer}, {description=RP-2, org=17, company=11, "
                + "applierpositionstr=Engineer}]", QueryServiceHelper.query("er_publicreimbursebill", "description,org,company,applierpositionstr",
                        null, "description").toString());
        kd.bos.context.RequestContext.get().setCurrUserId(1002L);
        list.push("er_publicreimbursebill");
        assertEquals("error: 当前用户没有配置主部门。", last(list));
        assertEquals(2, QueryServiceHelper.query("er_publicreimbursebill", "id", null).size());
    }

    /**
     * Reads every cell of the row as text; getStringCellValue throws if a cell holds a number.
     */
    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }
}
