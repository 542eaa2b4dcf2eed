/*
 * Covers the depreciation split set-up bill and the card split page as user 1001: which dimension
 * columns appear, which values each lookup offers, and how picks and percentages fill the rows and
 * the summary. It also covers imports that save or refuse rows, and the repair of a stale summary.
 * Tests read split rows through a helper and check stored results by querying after a save.
 * Generated ids are stripped with a regex so the remaining text can be compared.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The depreciation split set-up bill on the example's data (example/splitsetup.json): set-up 201
 * of card RC-61 splits 60/40 by cost centre and project, its stored summary stale.
 */
public class SplitSetupTest {

    @BeforeEach
    public void load() throws Exception {
        // Reloaded before each test, since save, import and repair write to the set-ups.
        HostTestData.loadExample("splitsetup", 1001L);
    }

    private static String last(FormView view) {
        // Throws IndexOutOfBoundsException if nothing has been shown.
        return view.getShown().get(view.getShown().size() - 1);
    }

    private static DynamicObject row(FormView view, int i) {
        // Reads row i of assentry, the split rows; an out-of-range i fails.
        return view.getModel().getEntryRowEntity("assentry", i);
    }

    @Test
    public void savedSetupShowsItsDimensionsAndFollowsEdits() {
        FormView view = FormView.openBill("fa_depresplitsetup", 201L);
        // Opening builds the grid with one column per dimension of the set-up, a cost centre and
        // an assistant-data project, placed between the duty and the percent.
        assertTrue(view.getShown().contains("client assentry.createGridColumns [seq, orgduty(bos_org_duty), "
                + "basedata0(bos_costcenter), assistant0(bos_assistantdata_detail), percent]"));
        assertEquals(81L, row(view, 0).getLong("basedata0"));
        assertEquals("Project 2", row(view, 1).getString("assistant0.name"));

        // a disabled cost centre and another org's are not offered; the pick sets the row's duty
        assertEquals(Arrays.asList(81L, 82L), view.f7("basedata0", 0));
        // Picking 82 for row 0 sets its duty, rewrites its dimension sub-entries and rebuilds the
        // summary.
        view.pick(82L);
        assertEquals("Managing", row(view, 0).getString("orgduty.name"));
        assertEquals("[{asstype=bos_costcenter, assid=82}, {asstype=95, assid=96}]",
                row(view, 0).getDynamicObjectCollection("asssubentry").toString().replaceAll("id=\\d+, ", ""));
        // The summary lists each row as duty, percent with four decimals, and its dimension
        // values, with rows joined by "; ".
        assertEquals("Managing 60.0000% Cost centre-Cost centre 2/Project-Project 1; "
                + "Managing 40.0000% Cost centre-Cost centre 2/Project-Project 2", view.getModel().getValue("msg"));

        // the project dimension goes: its column, cells and sub-entries
        assertEquals(Arrays.asList(101L, 102L, 103L), view.f7("asstypes", 0));
        // After picking only 101, the project column is gone from the grid.
        view.pick(101L);
        assertEquals("client assentry.createGridColumns [seq, orgduty(bos_org_duty), basedata0(bos_costcenter), percent]", last(view));
        // After saving, the stored sub-entries hold only cost centres and the stored summary no
        // longer names the project.
        view.operate("save");
        kd.bos.orm.query.QFilter[] of201 = { new kd.bos.orm.query.QFilter("id", "=", 201L) };
        assertEquals("[{asstype=bos_costcenter}, {asstype=bos_costcenter}]",
                QueryServiceHelper.query("fa_depresplitsetup", "assentry.asssubentry.asstype asstype", of201).toString());
        assertEquals("[{msg=Managing 60.0000% Cost centre-Cost centre 2; Managing 40.0000% Cost centre-Cost centre 2}]",
                QueryServiceHelper.query("fa_depresplitsetup", "msg", of201).toString());
    }

    /**
     * Opens the card split page with the org, the depreciation use, a JSON array of real card ids
     * and the financial card id, all passed as strings; finCard may be null.
     */
    private static FormView cardSplit(String org, String depreuse, String cards, String finCard) {
        Map<String, Object> params = new java.util.HashMap<>();
        params.put("orgId", org);
        params.put("depreUseId", depreuse);
        params.put("realCardIds", cards);
        params.put("finCardId", finCard);
        return FormView.open("fa_card_split_setup", params);
    }

    @Test
    public void cardSplitShowsTheSetupsRowsAndFillsSchemeDimensionsFromTheCard() {
        // Card 61 has set-up 201, so its rows are shown together with the scheme's department,
        // begin period and status columns.
        FormView view = cardSplit("11", "21", "[61]", "161");
        assertEquals("client assentry.createGridColumns [seq, orgduty(bos_org_duty), percent, basedata0(bos_costcenter), "
                + "assistant0(bos_assistantdata_detail), basedata1(bos_adminorg), beginperiod(bd_period), status]", view.getShown().get(0));
        // the set-up's cost centres stay; the scheme's department comes from the real card
        assertEquals("[81, 96, 41, 60]", Arrays.asList(row(view, 0).getLong("basedata0"), row(view, 0).getLong("assistant0"),
                row(view, 0).getLong("basedata1"), row(view, 0).getBigDecimal("percent").intValue()).toString());
        assertEquals(82L, row(view, 1).getLong("basedata0"));

        // For card 62, a single 100% row is shown and the duty, begin period and status columns
        // are hidden.
        view = cardSplit("11", "21", "[62]", "162");
        assertEquals("[41, 82, 100]", Arrays.asList(row(view, 0).getLong("basedata0"), row(view, 0).getLong("basedata1"),
                row(view, 0).getBigDecimal("percent").intValue()).toString());
        assertTrue(view.getShown().contains("hidden [orgduty, beginperiod, status]"));
    }

    @Test
    public void cardSplitWithoutSetupOrSchemeHidesThePresetColumns() {
        // For org 12 with no financial card there are no rows, and the preset dimension columns
        // are hidden.
        FormView view = cardSplit("12", "22", "[65]", null);
        assertEquals(0, view.getModel().getEntryRowCount("assentry"));
        assertTrue(last(view).startsWith("hidden [basedata0, assistant0, basedata1, assistant1, "));
    }

    @Test
    public void departmentAndAssistantColumnsOfferOnlyTheirOwnValues() {
        FormView view = FormView.openBill("fa_depresplitsetup", 202L);
        // In set-up 202 the basedata0 lookup offers only 42, and in set-up 201 the assistant
        // lookup offers only 96 and 97.
        assertEquals(Arrays.asList(42L), view.f7("basedata0", 0));
        assertEquals(Arrays.asList(96L, 97L), FormView.openBill("fa_depresplitsetup", 201L).f7("assistant0", 0));
    }

    @Test
    public void newSetupNeedsOrgAndDepreuseForPeriodsAndSplitsAFullRow() {
        FormView view = FormView.open("fa_depresplitsetup");
        kd.bos.dataentity.entity.DynamicObject setup = view.getModel().getDataEntity();
        // A new bill starts with end period id 99999999999, status A, enable 1, control strategy 7
        // and the current user as creator.
        assertEquals("99999999999 A 1 7 1001", setup.getLong("endperiod_id") + " " + setup.getString("status") + " "
                + setup.getString("enable") + " " + setup.getString("ctrlstrategy") + " " + setup.getLong("creator_id"));
        view.f7("beginperiod", 0);
        // The period lookup is refused with a message while org or depreuse is missing; the
        // message is read one from the end because another entry is shown after it.
        assertEquals("message: 请选择核算组织。", view.getShown().get(view.getShown().size() - 2));
        view.setValue("org", 11L, 0);
        view.f7("beginperiod", 0);
        assertEquals("message: 请选择折旧用途。", view.getShown().get(view.getShown().size() - 2));
        view.setValue("depreuse", 21L, 0);
        // With both set, periods 2 and 3 are offered.
        assertEquals(Arrays.asList(2L, 3L), view.f7("beginperiod", 0));

        view.f7("asstypes", 0);
        // Picking 101 and 102 makes the cost centre and the department the dimensions, filled as
        // basedata0 and basedata1.
        view.pick(101L, 102L);
        view.newRow("assentry");
        view.setValue("percent", 100, 0);
        view.setValue("basedata0", 81L, 0);
        view.setValue("basedata1", 41L, 0);
        // an admin org takes its duty from the duty relation
        assertEquals(72L, row(view, 0).getLong("orgduty"));
        // Lowering a full row to 75 adds a row holding the remaining 25, so the rows still total
        // 100.
        view.setValue("percent", 75, 0);
        assertEquals(2, view.getModel().getEntryRowCount("assentry"));
        assertEquals(0, new java.math.BigDecimal(25).compareTo(row(view, 1).getBigDecimal("percent")));
        // The row also gets its dimensions written out as code text in assinfoimport.
        assertEquals("DEPT:DP1,CC:CC1", row(view, 0).getString("assinfoimport"));
        // The new row has no dimension values yet, so its part of the summary ends after the
        // percent.
        assertEquals("Managing 75.0000% Cost centre-Cost centre 1/Department-Sales Dept; Managing 25.0000% ",
                view.getModel().getValue("msg"));
    }

    @Test
    public void importMakesGoodSetupsAndRefusesEachFault() throws Exception {
        // Takes the import rows from the first step of the eighth form in the example file.
        JSONObject example = JSON.parseObject(new String(Files.readAllBytes(Paths.get("example", "splitsetup.json")), "UTF-8"));
        List<Map<String, Object>> rows = (List) example.getJSONArray("forms").getJSONObject(7).getJSONArray("steps")
                .getJSONObject(0).getJSONArray("importRows");
        FormView view = FormView.open("fa_depresplitsetup");
        // Rows are imported one by one, and each shown result names its row number.
        view.importRows(rows);
        List<String> shown = view.getShown();
        // Row 1 is saved and rows 2 to 10 are each refused for one fault. The faults range from an
        // unknown or unpermitted org, through a percentage sum other than 100%, to a card that
        // already has a set-up for the period.
        assertEquals(Arrays.asList("import row 2 refused: 核算组织不存在。", "import row 3 refused: 核算组织无权限。",
                "import row 4 refused: 编码DU9的折旧用途不存在，请检查。", "import row 5 refused: 账簿不存在。",
                "import row 6 refused: 名称2026-01的会计期间不在生效期间内，请检查。",
                "import row 7 refused: 核算组织 Org A 下不存在资产编码为 RC-99 的实物卡片，请检查。\r\n",
                "import row 8 refused: 折旧分摊维度数据格式错误，请按照给定格式填充。\r\n",
                "import row 9 refused: 同一核算组织的实物卡片分摊比例之和必须等于100%，请检查。",
                "import row 10 refused: 卡片编号RC-61已存在当期分摊配置，请检查。"), shown.subList(shown.size() - 9, shown.size()));
        assertTrue(shown.get(shown.size() - 10).startsWith("import row 1 saved as "));
        // The saved set-up is found by its real card 62 and takes the card number as its own
        // number.
        DynamicObject saved = QueryServiceHelper.queryOne("fa_depresplitsetup", "id,number,msg,status,beginperiod.name period",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("realcard", "=", 62L) });
        assertEquals("{number=RC-62, msg=Selling 70.0000% Cost centre-Cost centre 1/Project-Project 1;"
                + "Managing 30.0000% Cost centre-Cost centre 2/Project-Project 2, status=A, period=2026-03}",
                saved.toString().replaceAll("id=\\d+, ", ""));
        FormView opened = FormView.openBill("fa_depresplitsetup", saved.getLong("id"));
        // Reopening shows the imported assistant value 97 on the second row.
        assertEquals(97L, opened.getModel().getEntryRowEntity("assentry", 1).getLong("assistant0"));
    }

    @Test
    public void repairRewritesOnlyAStaleSummaryOfASavedSetup() {
        FormView view = FormView.open("fa_depresplitsetup");
        // An unsaved bill has nothing to repair.
        view.itemClick("tblrepair");
        assertEquals("tip: 分摊设置尚未保存无须修复。", last(view));
        view = FormView.openBill("fa_depresplitsetup", 201L);
        // The shortcut event with these key codes reveals the hidden repair button.
        view.customEvent("shortCuts", "[16,77]");
        assertEquals("shown [tblrepair]", last(view));
        // Repair rebuilds set-up 201's stale summary from its rows and stores it; a second repair
        // then finds nothing to change.
        view.itemClick("tblrepair");
        assertEquals("success: 分摊设置信息修复成功。", last(view));
        assertEquals("Selling 60.0000% Cost centre-Cost centre 1/Project-Project 1; Managing 40.0000% Cost centre-Cost centre 2/"
                + "Project-Project 2", QueryServiceHelper.queryOne("fa_depresplitsetup", "msg",
                        new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", 201L) }).getString("msg"));
        view = FormView.openBill("fa_depresplitsetup", 201L);
        view.itemClick("tblrepair");
        assertEquals("tip: 分摊设置信息无须修复。", last(view));
        // Set-up 202's summary is also stale, so repairing it succeeds.
        view = FormView.openBill("fa_depresplitsetup", 202L);
        view.itemClick("tblrepair");
        assertEquals("success: 分摊设置信息修复成功。", last(view));
    }
}
