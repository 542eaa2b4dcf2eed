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

    private static String init(long org) {
        return QueryServiceHelper.queryOne("fa_lease_init", "number,name,depresystem,basecurrency,periodtype,startperiod,curperiod,"
                + "systemswitchday", new QFilter[] { new QFilter("org", "=", org) }).toString();
    }

    @Test
    public void newInitTakesTheMainBooksSettingsAndSaves() {
        FormView view = FormView.open("fa_lease_init");
        // Org D has an init, the group is no leaf
        assertEquals(Arrays.asList(11L, 12L, 13L, 15L, 16L, 17L, 18L, 19L), view.f7("org", 0));
        view.pick(11L);
        assertEquals("enabled [startperiod]", last(view));
        assertEquals(Arrays.asList(2L, 3L, 4L), view.f7("startperiod", 0));
        view.setValue("periodtype", 2L, 0);
        assertEquals(null, view.getModel().getValue("startperiod"));
        view.setValue("periodtype", 1L, 0);
        view.setValue("startperiod", 3L, 0);
        view.operate("save");
        assertEquals("{number=O11, name=Org A, depresystem=51, basecurrency=1, periodtype=1, startperiod=3, curperiod=3, "
                + "systemswitchday=2026-03-01 00:00:00.0}", init(11L));
    }

    @Test
    public void withoutABookTheContractInitGivesCurrencyAndSwitchDate() {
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
        FormView first = FormView.open("fa_lease_init");
        first.setValue("org", 13L, 0);
        FormView second = FormView.open("fa_lease_init");
        second.setValue("org", 13L, 0);
        assertTrue(second.getShown().contains("message: 当前组织正在编辑资产账簿，暂时不能编辑租赁初始化。"));
        first.close();
        FormView third = FormView.open("fa_lease_init");
        third.setValue("org", 13L, 0);
        assertEquals("enabled [startperiod]", last(third));
    }

    @Test
    public void savedInitsLockTheBookFields() {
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
        Map<String, Object> example = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", "lease.json")), "UTF-8"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) ((List<Object>) ((Map<String, Object>)
                ((List<Object>) example.get("forms")).get(5)).get("steps")).get(0)).get("importRows");
        FormView page = FormView.openImport("fa_lease_init");
        page.importRows(rows);
        List<String> shown = page.getShown();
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
        String url = last(list).substring("client openUrl ".length());
        try (InputStream in = Files.newInputStream(Paths.get(new URI(url))); XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("租赁变更单 # fa_lease_change_bill", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("payplanentry", sheet.getRow(0).getCell(8).getStringCellValue());
            assertEquals(Arrays.asList("billno", "org.number", "leasecontract.number", "effectivedate", "creator", "remark",
                    "changeitems_lessor.number", "changeitems_leaseenddate", "payamount", "paytype", "account.number"), texts(sheet.getRow(2)));
            assertEquals("可变更项目_出租人", sheet.getRow(3).getCell(6).getStringCellValue());
            assertEquals("[租金, 押金]", Arrays.toString(sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));
        }
    }

    private static List<String> texts(Row row) {
        List<String> texts = new ArrayList<>();
        for (Cell cell : row) {
            texts.add(cell.getStringCellValue());
        }
        return texts;
    }
}
