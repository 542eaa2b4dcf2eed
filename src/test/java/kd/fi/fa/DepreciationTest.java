/*
 * Tests the depreciation page: its grid of books with status and amount, the org filter panel, the
 * confirm when cards lack workload, a run driven through the progress bar, drill-downs to the
 * report and to the check form, resplitting depreciation over org duties, and tools revealed by
 * shortcuts. Each test reloads the example and opens a fresh page. Rows are addressed by book id
 * through row and select rather than by position, since filters and reloads rebuild the grid, and
 * grid maps book id to "status amount" so whole-grid assertions ignore row order.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The depreciation page fa_new_depre on the example's data (example/depreciation.json): books 31
 * and 32 of Org A, 33 and 34 of Org B (34 not enabled), 35 of Org C, left out by the default scheme.
 */
public class DepreciationTest {
    /**
     * Reopened before each test, so page cache and selection never leak between tests.
     */
    private FormView view;

    @BeforeEach
    public void open() throws Exception {
        HostTestData.loadExample("depreciation", 1001L);
        view = FormView.open("fa_new_depre");
    }

    /** book id -> "status amount" of each row. */
    private Map<String, String> grid() {
        // Keyed by book id, so order does not matter; two rows of one book would keep only the
        // last.
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject row : view.getModel().getEntryEntity("entryentity")) {
            rows.put(row.getString("assetbookid"), row.getString("deprestatus") + " " + row.getString("depreamount"));
        }
        return rows;
    }

    private int row(String bookId) {
        List<String> ids = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("assetbookid"))
                .collect(Collectors.toList());
        // Index of the book's row in the current grid, or -1 when the book is absent.
        return ids.indexOf(bookId);
    }

    private void select(String... bookIds) {
        // Indexes are resolved at call time, so select must follow the load or filter it depends
        // on.
        view.<EntryGrid>getControl("entryentity").selectRows(Arrays.stream(bookIds).mapToInt(this::row).toArray());
    }

    private String last() {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /**
     * Builds the search value the filter container passes: under customfilter, one column on
     * org.id with the given ids in Value, the shape
     * FaFormPermissionUtil.filterContainerSearchClick reads FieldName and Value from.
     */
    private static Map<String, List<Map<String, List<Object>>>> orgFilter(Object... orgIds) {
        Map<String, List<Object>> column = new HashMap<>();
        column.put("FieldName", Collections.singletonList("org.id"));
        column.put("Value", Arrays.asList(orgIds));
        return Collections.singletonMap("customfilter", Collections.singletonList(column));
    }

    @Test
    public void gridShowsEachBooksStatusAndFiltersReloadIt() {
        // Book 35 is absent because the default scheme leaves it out; each value is the status
        // letter followed by the amount cell's text.
        Map<String, String> expected = new HashMap<>();
        expected.put("31", "C 联查折旧");
        expected.put("32", "A ");
        expected.put("33", "F 存在未完成的业务");
        expected.put("34", "C 联查折旧");
        assertEquals(expected, grid());
        // depreusecount follows the grid: 4 rows here, 0 after filtering to org 15.
        assertEquals(4, view.getModel().getValue("depreusecount"));

        FilterContainer filter = view.getControl("filtercontainerap");
        filter.search(orgFilter(15L));
        assertEquals(0, view.getModel().getValue("depreusecount"));
        assertTrue(grid().isEmpty());
        // Org 11 keeps its two books, and a refresh keeps that filter in force.
        filter.search(orgFilter(11L));
        assertEquals(2, grid().size());
        view.itemClick("btnrefresh");
        assertEquals(2, grid().size());
        // The filter panel's org F7 offers only orgs 11 to 14.
        assertEquals(Arrays.asList(11L, 12L, 13L, 14L), filter.f7("org.id", "bos_org"));
    }

    /**
     * At most five ticks, then the bar must have stopped, so a run that never ends fails instead
     * of hanging.
     */
    private void depreciate() {
        ProgressBar bar = view.getControl("progressbarap");
        for (int tick = 0; tick < 5 && bar.isRunning(); tick++) {
            bar.tick();
        }
        assertFalse(bar.isRunning());
    }

    @Test
    public void depreciationAsksForMissingWorkloadThenShowsEachBooksResult() {
        // With all four books selected, the confirm names Org A, whose cards lack workload in the
        // period.
        select("31", "32", "33", "34");
        view.itemClick("tbldepre");
        assertEquals("confirm confirmWorkLoad: 核算组织“Org A”，本期存在没有维护工作量的卡片，请确定是否继续计提。", last());
        view.answer("Cancel");
        // Even a cancelled run leaves one fa_disdepre_log row.
        assertEquals(1, QueryServiceHelper.query("fa_disdepre_log", "id", null).size());

        view.itemClick("tbldepre");
        view.answer("OK");
        // OK lets the run continue, and depreciate drives the bar to its end.
        depreciate();
        Map<String, String> expected = new HashMap<>();
        expected.put("31", "C 联查折旧");
        expected.put("32", "D 卡片FC-54没有折旧方法。");
        expected.put("33", "D 资产账簿“Book B tax”未启用，不能计提折旧。,");
        expected.put("34", "D 资产账簿“Book B tax”未启用，不能计提折旧。,");
        // Each book reports its own outcome: 31 succeeds, 32 fails on a card, and 33 and 34 fail
        // on the tax book.
        assertEquals(expected, grid());
        // Book 31's total depreciation is 2.
        assertEquals("2", view.getModel().getValue("alldepreamount", row("31")));
        DynamicObject log = QueryServiceHelper.queryOne("fa_disdepre_log", "allcount,depredcount,ismanual,fromentityname,isnew,creator",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("assetbook", "=", 31L) });
        // Book 31's log records a manual run from this page by user 1001: 2 cards, both
        // depreciated.
        assertEquals("{allcount=2, depredcount=2, ismanual=true, fromentityname=fa_new_depre, isnew=true, creator=1001}", log.toString());
        view.itemClick("btnrefresh");
        expected.put("33", "D 资产账簿“Book B tax”未启用，不能计提折旧。");
        expected.put("34", "D 资产账簿“Book B tax”未启用，不能计提折旧。");
        // After the refresh the messages of 33 and 34 lose the trailing comma shown right after
        // the run.
        assertEquals(expected, grid());
    }

    @Test
    public void cardsWithWorkloadNeedNoConfirmAndEmptyBooksSayNoCards() {
        // Workload for card 62 in period 2 and setting Org A's financial cards to status A remove
        // both the confirm and any card to depreciate.
        Store.execute("INSERT INTO t_fa_workload (fid, fperiodid, forgid, fdepreuseid, frealcardid) VALUES (1, 2, 11, 21, 62)");
        Store.execute("UPDATE t_fa_card_fin SET fbillstatus = 'A' WHERE forg = 11");
        select("31");
        view.itemClick("tbldepre");
        // Without a confirm the progress bar starts at once.
        assertEquals("progressbarap: started", last());
        depreciate();
        assertEquals("C 本期不存在需要计提折旧的卡片。", grid().get("31"));
    }

    @Test
    public void drillDownOpensTheReportOrTheCheckAndItsReturn() {
        // A depreciated book's amount link opens the depreciation report for its org, use and
        // period, filtered to that single period.
        view.<EntryGrid>getControl("entryentity").hyperLinkClick("depreamount", row("31"));
        assertEquals("fa_rpt_depreciation showType=MainNewTabPage params={q_org=11, depreuse=21, fromDepreEditPage=true} "
                + "filter={q_org=11, depreuse=21, period_start=2, period_end=2, periodtype=1, card_range=select_1}",
                view.getOpened().get(0).toString());
        // A failed book's link opens the check form modally, passing the cached check result, the
        // period and the book id.
        view.<EntryGrid>getControl("entryentity").hyperLinkClick("depreamount", row("33"));
        assertTrue(view.getOpened().get(1).toString().startsWith("fa_depre_validate_deal showType=Modal params="
                + "{cacheDepreCheck={\"unaudited\":[\"fa_asset_transfer\",2]}, curperiodId=2, asssetbookId=33"));
        Map<String, String> back = new HashMap<>();
        back.put("filter", "{\"property\": \"number\", \"cp\": \"=\", \"value\": \"RC-65\"}");
        back.put("pageId", "fa_card_real");
        // Closing the check with a filter and pageId opens that list filtered by number RC-65.
        view.close("fa_depre_validate_deal", back);
        assertEquals("bos_list showType=MainNewTabPage params={filter=" + back.get("filter")
                + "} billFormId=fa_card_real filters=[number = ? [RC-65]]", view.getOpened().get(1).toString());

        select("31");
        view.<EntryGrid>getControl("entryentity").hyperLinkClick("depreamount", row("33"));
        // Returning depreAgain re-runs depreciation for the selected book 31, adding a second log.
        view.close("fa_depre_validate_deal", "depreAgain");
        depreciate();
        assertEquals("C 联查折旧", grid().get("31"));
        assertEquals(2, QueryServiceHelper.query("fa_disdepre_log", "id", null).size());
        DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(81L, "fa_disdepre_log");
        // With log 81's result tag emptied, book 33's link has no parameters to pass and shows an
        // error.
        log.set("result_tag", "{}");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { log });
        view.<EntryGrid>getControl("entryentity").hyperLinkClick("depreamount", row("33"));
        assertEquals("error: 计提查看跳转传递参数为空。", last());
    }

    @Test
    public void resplitSharesEachCardsDepreciationAndLogsAFailedBook() {
        select("31", "33");
        view.itemClick("btn_resplit");
        // Card 61's depreciation is shared 60 and 40 over duties 71 and 72, while card 62's 50
        // goes to 71 alone.
        assertEquals("[{realcard=61, orgduty=71, amount=60.0000000000}, {realcard=61, orgduty=72, amount=40.0000000000}, "
                + "{realcard=62, orgduty=71, amount=50.0000000000}]",
                QueryServiceHelper.query("fa_depre_splitdetail", "realcard,orgduty,amount", null, "realcard,orgduty").toString());
        assertEquals("[{bookname=Book B accounting, optype=RESPLIT, status=FAILED}]",
                QueryServiceHelper.query("fa_operation_log", "bookname,optype,status", null).toString());
        // Book 33's failure is logged as a failed resplit and flagged in the page cache under
        // "33failed".
        assertEquals("true", view.getPageCache().get("33failed"));

        Store.execute("DELETE FROM t_fa_depre_splitdetail");
        // With 100.01 on card 61, the multi resplit gives 60.01 and 40, so the shares still add up
        // to the card's amount.
        Store.execute("UPDATE t_fa_depreentry SET fdepreamount = 100.01 WHERE frealcardid = 61");
        select("31");
        view.itemClick("btn_resplit_multi");
        assertEquals("[{realcard=61, amount=60.0100000000}, {realcard=61, amount=40.0000000000}]",
                QueryServiceHelper.query("fa_depre_splitdetail", "realcard,amount", null, "orgduty").toString());
    }

    @Test
    public void hiddenToolsShowOnShortcutsAndNavigationOpensForms() {
        // The shortcut [16,77] reveals the hidden tools, and [16,80] reveals billparam.
        view.customEvent("shortCuts", "[16,77]");
        assertEquals("shown [redepre, viewlog, bd_ksql_query_function, btn_resplit, btn_resplit_multi, btn_showid, btn_repair]", last());
        view.customEvent("shortCuts", "[16,80]");
        assertEquals("shown [billparam]", last());
        // Double-clicking an org cell shows viewlog.
        view.<EntryGrid>getControl("entryentity").cellDoubleClick("org", 0);
        assertEquals("shown [viewlog]", last());
        select("31");
        view.itemClick("btn_showid");
        // The ids of the selected row's org, use, book and period, each pair ending in CRLF.
        assertEquals("message ID: org:Org A,ID:11;\r\ndepreuse:Accounting,ID:21;\r\nassetBookId:31;\r\nperiod:2;\r\n", last());
        // Each item opens its own form, in the order the next assertion lists.
        for (String item : new String[] { "depresplitsetup", "viewlog", "btn_repair", "dynamicalgorithmcard", "billparam" }) {
            view.itemClick(item);
        }
        assertEquals(Arrays.asList("bos_list showType=MainNewTabPage billFormId=fa_depresplitsetup",
                "bos_list showType=MainNewTabPage billFormId=fa_disdepre_log", "fa_fetchdepredata showType=NewWindow",
                "bos_list showType=MainNewTabPage billFormId=fa_card_dynamic",
                "bos_list showType=MainNewTabPage params={bizcloud=83bfebc8000002ac, bizapp=83bfebc800001aac} billFormId=fa_billparam"),
                view.getOpened().stream().map(Object::toString).collect(Collectors.toList()));
    }
}
