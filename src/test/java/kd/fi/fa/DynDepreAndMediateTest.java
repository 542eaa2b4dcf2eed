/*
 * Tests for dynamic depreciation, the report-mediate list and the mediate upgrade, each run
 * against data freshly loaded from the depreciation example for user 1001. Every test opens a form
 * through FormView, drives it with clicks, picks and value changes, and then checks two things:
 * the messages the view has collected in getShown, and the rows that QueryServiceHelper reads back
 * from the store. Saves, the upgrade and direct SQL statements change the store, so the per-test
 * reload keeps one test's writes out of the next.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dynamic depreciation (fa_dyndepre), the report-mediate list with its change-mode dialog and the
 * mediate upgrade, on the example's data (example/depreciation.json): book 36 of Org C is not
 * enabled and at its start period, with card 66 already dynamic.
 */
public class DynDepreAndMediateTest {

    @BeforeEach
    public void load() throws Exception {
        // Reloading before every test matters because several tests insert, delete or save rows,
        // and the later assertions compare exact row lists.
        HostTestData.loadExample("depreciation", 1001L);
    }

    /**
     * Returns the most recent message of the view; with no message shown, get(-1) throws instead
     * of returning null.
     */
    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    private static FormView dyn(long bookId) {
        return FormView.open("fa_dyndepre", Collections.singletonMap("bookid", bookId));
    }

    /**
     * Rows are sorted by id with no filter, so the expected strings below follow insertion order,
     * and new rows appear at the end.
     */
    private static String query(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, null, "id").toString();
    }

    @Test
    public void pickedCardsAreSavedAsDynamicAndNeedDepreciation() {
        FormView view = dyn(36L);
        // Before any edit the entry holds only card 66, the card the book already treats as
        // dynamic.
        assertEquals("[{realcard=66}]", view.getModel().getEntryEntity("entryentity").toString());
        // 66 is listed, 68 is not ready, 69 is dynamic elsewhere
        assertEquals(Arrays.asList(67L), view.f7("realcard", 1));
        // pick fills row 1, the row the preceding f7 lookup opened, with card 67, the only
        // candidate offered.
        view.pick(67L);
        view.itemClick("save");
        // The success message sits five from the end because the save shows four more messages
        // after it; adding or removing one shifts this index.
        assertEquals("success: 保存成功", view.getShown().get(view.getShown().size() - 5));
        // Card 67 is stored with changebillid 36, the same id as the book, while card 69 keeps its
        // null from another source.
        assertEquals("[{realcard=66, changebillid=36}, {realcard=69, changebillid=null}, {realcard=67, changebillid=36}]",
                query("fa_card_dynamic", "realcard,changebillid"));
        // Only one fin card is flagged as needing depreciation after the save.
        assertEquals("[{number=FC-57}]", QueryServiceHelper.query("fa_card_fin", "number",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("isneeddepre", "=", true) }).toString());
        // A second save with nothing changed produces the no-change message instead of writing
        // again.
        view.itemClick("save");
        assertEquals("success: 无须保存，没有变化数据。", last(view));

        // Clearing row 1 removes card 67, so after saving only 66 and 69 remain, and the log holds
        // one add entry and one delete entry in that order.
        view.setValue("realcard", "", 1);
        view.itemClick("save");
        assertEquals("[{realcard=66}, {realcard=69}]", query("fa_card_dynamic", "realcard"));
        assertEquals("[{opdescription=切换动态算法成功：新增的实物卡片编码：RC-67}, {opdescription=切换动态算法成功：删除的实物卡片编码：RC-67}]",
                query("bos_log", "opdescription"));
    }

    @Test
    public void saveIsRefusedForClosedOrLateBooksVouchersAndLaterBusiness() {
        // Each pair holds a book id and the error its save must show; books 31, 34 and 37 each
        // fail a different precondition.
        String[][] cases = { { "31", "error: 对应账簿已结束初始化，不允许操作。" }, { "34", "error: 当前期间不等于启用期间，不能操作。" },
                { "37", "error: 当期或后续期间折旧汇总已生成凭证，操作失败。" } };
        for (String[] c : cases) {
            FormView view = dyn(Long.parseLong(c[0]));
            view.itemClick("save");
            assertEquals(c[1], last(view));
        }
        // Adds a fin card for real card 66 in business period 2; this later business is what makes
        // deleting 66 refuse, and the table stays unchanged.
        Store.execute("INSERT INTO t_fa_card_fin (fid, fnumber, frealcardid, forg, fdepreuseid, fbizperiodid) VALUES (1, 'FC-66b', 66, 13, 22, 2)");
        FormView view = dyn(36L);
        view.setValue("realcard", "", 0);
        view.itemClick("save");
        assertEquals("error: 删除的卡片存在后续业务，不允许操作：RC-66。", last(view));
        assertEquals("[{realcard=66}, {realcard=69}]", query("fa_card_dynamic", "realcard"));
    }

    @Test
    public void changeModeIsRevisedForRowsOfOneChangeType() {
        FormView list = FormView.open("fa_rpt_mediate_list");
        // Rows 0 and 2 differ in change type, so the operation stops with an error and opens no
        // dialog.
        list.selectRows(0, 2);
        list.operate("updatechangemode");
        assertEquals("error: 请选择相同增减类型的数据。", last(list));
        assertEquals(0, list.getOpened().size());

        // Rows 0 and 1 share a type, so the dialog offers 121 and 122; choosing 122 writes it to
        // both rows, leaves row 2 on 123, and the success message lands six from the end.
        list.selectRows(0, 1);
        list.operate("updatechangemode");
        FormView dialog = list.child("fa_rpt_updatechangemode");
        assertEquals(Arrays.asList(121L, 122L), dialog.f7("changemode", 0));
        dialog.pick(122L);
        dialog.operate("btnok");
        assertEquals("success: 维护成功。", list.getShown().get(list.getShown().size() - 6));
        assertEquals("[{changemode=122}, {changemode=122}, {changemode=123}]", query("fa_rpt_mediate", "changemode"));

        // Row 2 alone offers only 123, and confirming without a pick leaves every change mode as
        // it was.
        list.selectRows(2);
        list.operate("updatechangemode");
        dialog = list.child("fa_rpt_updatechangemode");
        assertEquals(Arrays.asList(123L), dialog.f7("changemode", 0));
        dialog.operate("btnok");
        assertEquals("[{changemode=122}, {changemode=122}, {changemode=123}]", query("fa_rpt_mediate", "changemode"));
    }

    @Test
    public void upgradeRebuildsTheMediateRowsOfEachOrgOnce() {
        FormView view = FormView.open("fa_rptmediate_upgrade");
        // No depreuse is offered until orgs are chosen; picking orgs 11, 12 and 14 yields
        // depreuses 21 and 22.
        assertEquals(Collections.emptyList(), view.f7("depreuse", 0));
        view.f7("org", 0);
        view.pick(11L, 12L, 14L);
        assertEquals(Arrays.asList(21L, 22L), view.f7("depreuse", 0));
        view.pick(21L);
        // The checks run in order: confirming without a period gives the period tip, and clearing
        // depreuse after a period is set gives the depreuse tip.
        view.click("btnok");
        assertEquals("tip: 请选择期间。", last(view));
        assertEquals(Arrays.asList(1L, 2L), view.f7("period", 0));
        view.pick(2L);
        view.setValue("depreuse", null, 0);
        view.click("btnok");
        assertEquals("tip: 请选择折旧用途。", last(view));
        view.setValue("depreuse", 21L, 0);
        view.click("btnok");
        // Org D has no enabled book of the depreuse: it fails and is not counted
        assertEquals("success: 2个组织所选期间数据升级成功。", last(view));
        // Period 2 is rebuilt as a single row, for org 11 and card 63.
        assertEquals("[{org=11, period=2, realcard=63, changetype=1}]", QueryServiceHelper.query("fa_rpt_mediate",
                "org,period,realcard,changetype", new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("period", "=", 2L) }).toString());
        // The upgrade records one status per org, and only org 14 is marked ERROR.
        assertEquals("[{org=11, status=SUCCESS}, {org=12, status=SUCCESS}, {org=14, status=ERROR}]", query("fa_upgraded_assetbook", "org,status"));

        // After the period-2 rows are deleted, a second run reports the same two orgs, and the
        // mediate table then holds three rows in total.
        Store.execute("DELETE FROM t_fa_rpt_mediate WHERE fperiodid = 2");
        view.setValue("period", 2L, 0);
        view.click("btnok");
        assertEquals("success: 2个组织所选期间数据升级成功。", last(view));
        assertEquals(3, QueryServiceHelper.query("fa_rpt_mediate", "id", null).size());
    }
}
