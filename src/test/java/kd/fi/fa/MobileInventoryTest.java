/*
 * Exercises the mobile inventory pages as user 1001: the record list of a scheme, the list for
 * choosing records to entrust, and the page that entrusts them. A shared helper renders each entry
 * row as record id plus completion state, so tests compare whole ordered lists. The entrust test
 * then checks the stored entrust rows, the refreshed child page and the message sent to the
 * consignee.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.host.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory on the phone on the example's data (example/inventory.json): Li Lei counts records
 * 701 (lost laptop), 702 (desk counted), 703 and 704 (waiting) of task 601, and Han Mei entrusted
 * record 705 (a printer) to him.
 */
public class MobileInventoryTest {

    @BeforeEach
    public void load() throws Exception {
        // Reloads the example before each test so every test starts from the same records.
        HostTestData.loadExample("inventory", 1001L);
    }

    private static List<String> rows(FormView view) {
        // Rows keep the entry's order, so comparing lists also checks the ordering.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("recordid") + " " + r.getString("completestate")).collect(Collectors.toList());
    }

    @Test
    public void myRecordsShowTheStatesAndOpenByState() {
        Map<String, Object> params = new HashMap<>();
        params.put("schemeid", "501");
        FormView page = FormView.open("fa_mobile_inventpage", params);
        // Two of the five records are finished (one lost, one counted), which gives the 2/5 rate.
        assertEquals(Arrays.asList("701 盘亏", "702 已盘点", "703 待盘点", "704 待盘点", "705 待盘点"), rows(page));
        assertTrue(page.getShown().containsAll(Arrays.asList("inventoryrate: 2/5", "allstate: 盘点进度", "shown [fastcheck]")));
        // The form a row click opens depends on the row's state: a lost record opens the loss page
        // with its reason, a counted one opens the success page, and a waiting one opens the
        // detail page with the record, scheme and real card ids.
        page.<CardEntry>getControl("entryentity").rowClick(0);
        assertEquals("fa_mobile_inventloss", page.getOpened().get(0).getFormId());
        assertEquals("Lost in move", page.getOpened().get(0).getCustomParam("detailreason"));
        page.<CardEntry>getControl("entryentity").rowClick(1);
        assertEquals("fa_mobile_inventsuccess", page.getOpened().get(1).getFormId());
        page.<CardEntry>getControl("entryentity").rowClick(2);
        assertEquals("fa_mobile_inventdetail showType=Floating params={recordid=703, schemeid=501, realCardId=203, schemename=null}",
                page.getOpened().get(2).toString());
        // Quick check hands off to the client's scanner with the user and the scheme; barcode and
        // scheme name are null here.
        page.click("fastcheck");
        assertEquals("client scanCode {userid=1001, barcode=null, schemeid=501, schemename=null}", page.getShown().get(page.getShown().size() - 1));

        // When the page is opened for a single task instead of a scheme, it hides the entrust
        // entry.
        FormView oneTask = FormView.open("fa_mobile_inventpage", Collections.<String, Object>singletonMap("taskid", 602L));
        assertTrue(oneTask.getShown().contains("hidden [inventory_entrust]"));
    }

    @Test
    public void theEntrustListSearchesAndEntrustsTheSelectedRecords() {
        FormView list = FormView.open("fa_mobile_consignation");
        // Entrusting with nothing selected only shows an error and opens nothing.
        list.click("consignation");
        assertEquals("error: 请先选择要委托的资产。", list.getShown().get(list.getShown().size() - 1));
        // A card-number search narrows the list to record 703, and an empty search brings back all
        // rows.
        list.search("mobilesearchap", "CARD-203");
        assertEquals(Arrays.asList("703 待盘点"), rows(list));
        list.search("mobilesearchap", "");
        // Rows 0 and 2 are records 701 and 703, which are passed on as a JSON array of strings.
        list.<CardEntry>getControl("entryentity").selectRows(0, 2);
        list.click("consignation");
        assertEquals("[\"701\",\"703\"]", list.getOpened().get(0).getCustomParam("recordid"));
    }

    @Test
    public void anEntrustReplacesTheOldOnesAndTellsTheConsignee() {
        // The ids arrive as text; the rows are shown in a different order from the input, as
        // asserted.
        FormView view = FormView.open("fa_mobile_selectentrust", Collections.<String, Object>singletonMap("recordid", "[705, 701, 702, 703]"));
        assertEquals(Arrays.asList("703 待盘点", "705 待盘点", "701 盘亏", "702 已盘点"), rows(view));
        view.click("submit");
        // Submitting requires a consignee, and the only one offered is user 1002.
        assertEquals("error: 请先指定受托人。", view.getShown().get(view.getShown().size() - 1));
        assertEquals(Arrays.asList(1002L), view.f7("selectman", 0));
        view.setValue("selectman", 1002L, 0);
        view.click("submit");
        // Each of the four records gets exactly one entrust row with consignor 1001, consignee
        // 1002 and task 601; record 705's earlier entrust is replaced rather than kept alongside.
        assertEquals("[701 1001 1002 601, 702 1001 1002 601, 703 1001 1002 601, 705 1001 1002 601]", QueryServiceHelper.query("fa_inventory_entrust",
                "recordid,consignor,consignee,inventorytask", null, "recordid").stream().map(r -> r.getString("recordid") + " " + r.getString("consignor")
                + " " + r.getString("consignee") + " " + r.getString("inventorytask")).collect(Collectors.toList()).toString());
        // The refreshed child list marks records 701 to 703 with the consignee's name and leaves
        // 704 blank.
        assertEquals("701 已委托：Han Mei, 702 已委托：Han Mei, 703 已委托：Han Mei, 704 ", view.child("fa_mobile_inventpage").getModel()
                .getEntryEntity("entryentity").stream().map(r -> r.getString("recordid") + " " + r.getString("consignor")).sorted()
                .collect(Collectors.joining(", ")));
        // Only one message reaches user 1002 for task 601, even though four records were
        // entrusted.
        assertEquals(1, QueryServiceHelper.query("wf_msg_message", "id", new kd.bos.orm.query.QFilter[] {
                new kd.bos.orm.query.QFilter("receiver", "=", 1002L), new kd.bos.orm.query.QFilter("bizdataid", "=", 601L) }).size());
        assertTrue(view.getShown().contains("success: 委托成功。"));
        assertTrue(view.getShown().contains("form shown: fa_mobile_inventpage showType=Floating"));
    }
}
