/*
 * Checks the mobile my-asset pages as user 1001. These cover the to-do schedule with its entry per
 * bill type and its finished list, signing a transfer and auditing a requisition from that
 * schedule, and the home template that opens the other pages. They also cover the repair detail,
 * whose burden amounts flow back into the admin row. Helpers read the last shown message and an
 * entry's row count, and tests switch the request's current user to check who may act.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * My assets on the phone, on the example's data (example/myasset.json): Han Mei transfers a
 * laptop to Li Lei (TR-1) and Li Lei a desk to her (TR-2); Li Lei has a submitted drawback,
 * application, requisition and repair, and an inventory record to count.
 */
public class MyAssetMobileTest {

    @BeforeEach
    public void load() throws Exception {
        // Reloaded before each test, since signing and auditing change stored bills.
        HostTestData.loadExample("myasset", 1001L);
    }

    private static String last(FormView view) {
        // Throws IndexOutOfBoundsException when nothing has been shown.
        return view.getShown().get(view.getShown().size() - 1);
    }

    private static int rows(FormView view, String entry) {
        return view.getModel().getEntryRowCount(entry);
    }

    @Test
    public void todoListsShowTheUsersBillsAndOpenTheirDetails() {
        FormView view = FormView.open("fa_mob_assetschedule");
        // Six bills are in progress, one in each of the six to-do entries counted below, and the
        // finished list holds four.
        assertEquals("6", view.<Label>getControl("lab_indoingbills").getText());
        assertEquals("[1, 1, 1, 1, 1, 1, 4]", java.util.Arrays.asList(rows(view, "transfer_entry"), rows(view, "transfer_entry_applier"),
                rows(view, "entry_assetdrawback"), rows(view, "entry_assetapply"), rows(view, "req_entry"), rows(view, "entry_assetrepair"),
                rows(view, "entryentity_finished")).toString());
        // An application's asset names are joined with a comma and a space.
        assertEquals("Monitor, Mouse", view.getModel().getValue("fld_assetnames_apply", 0));
        view.<CardEntry>getControl("entry_assetrepair").rowClick(0);
        // The repair row opens its detail floating, with bill id 801 as a parameter.
        assertEquals("fa_repairdetail_mobile showType=Floating params={id=801}", view.getOpened().get(0).toString());
    }

    @Test
    public void manyFinishedBillsOfFewDatesStillLoad() {
        // Builds 32 finished applications of user 1001 that share only two apply dates, to check
        // that many bills with the same date all still load.
        StringBuilder bills = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // The day is 1 + (i*7 + i/3) % 2: i=0 gives day 1, i=1 gives 7 and so day 2, and i=3
            // gives 22 and so day 1, so the two dates are mixed.
            bills.append(i == 0 ? "" : ",").append("{\"id\": ").append(9000 + i).append(", \"billno\": \"AP-").append(9000 + i)
                    .append("\", \"applyuser\": 1001, \"billstatus\": \"C\", \"apply_date\": \"2026-01-0").append(1 + (i * 7 + i / 3) % 2).append(" 00:00:00\"}");
        }
        kd.bos.host.Store.load(com.alibaba.fastjson.JSON.parseObject("{\"fa_asset_apply\": [" + bills + "]}"));
        // The 32 new bills plus the example's 4 finished ones give 36 rows.
        assertEquals(36, rows(FormView.open("fa_mob_assetschedule"), "entryentity_finished"));
    }

    @Test
    public void theReceiverSignsATransferAndTheRequisitionIsAudited() {
        FormView view = FormView.open("fa_mob_assetschedule");
        view.getModel().setEntryCurrentRowIndex("transfer_entry", 0);
        // Acting as user 1002, who is not TR-1's receiver, signing fails and the row stays.
        RequestContext.get().setCurrUserId(1002L);
        view.click("btn_sign");
        assertEquals("operation failed: 只有接收人才能签收移交单TR-1。", last(view));
        assertEquals(1, rows(view, "transfer_entry"));
        RequestContext.get().setCurrUserId(1001L);
        // As the receiver, signing removes the row and lowers the in-progress count from 6 to 5.
        // It also sets transfer 401 to status C and SIGNED, and moves card 201 to user 1001.
        view.click("btn_sign");
        assertEquals("success: 签收成功！", last(view));
        assertEquals(0, rows(view, "transfer_entry"));
        assertEquals("5", view.<Label>getControl("lab_indoingbills").getText());
        assertEquals("{billstatus=C, bizstatus=SIGNED}", QueryServiceHelper.queryOne("fa_asset_transfer", "billstatus,bizstatus",
                new QFilter[] { new QFilter("id", "=", 401L) }).toString());
        assertEquals(1001L, QueryServiceHelper.queryOne("fa_card_real", "headuseperson", new QFilter[] { new QFilter("id", "=", 201L) })
                .getLong("headuseperson"));

        view.getModel().setEntryCurrentRowIndex("req_entry", 0);
        // Auditing the requisition removes it from the to-do entry and sets its status to C; a
        // freshly opened schedule then lists both RQ bills among the finished ones.
        view.click("req_button");
        assertEquals(0, rows(view, "req_entry"));
        assertEquals("C", QueryServiceHelper.queryOne("fa_asset_requisition", "billstatus", new QFilter[] { new QFilter("id", "=", 701L) })
                .getString("billstatus"));
        assertEquals("RQ-1 RQ-2", FormView.open("fa_mob_assetschedule").getModel().getEntryEntity("entryentity_finished").stream()
                .map(r -> r.getString("fld_billno_finished")).filter(n -> n.startsWith("RQ")).collect(java.util.stream.Collectors.joining(" ")));
    }

    @Test
    public void homeShowsTheSchemePanelAndOpensThePages() {
        FormView home = FormView.open("fa_my_asset_template");
        // The scheme panel shows because the example gives user 1001 an inventory record to count.
        assertTrue(home.getShown().contains("schemename: 待盘资产清单"));
        home.click("b_transfer");
        // The btn_myasset button on the schedule opened from the transfer button reopens the
        // my-asset template floating.
        home.child("fa_mob_assetschedule").click("btn_myasset");
        assertEquals("fa_my_asset_template app=fa showType=Floating billFormId=fa_mobile", home.getOpened().get(0).toString());
        home.click("toinventory");
        assertTrue(home.getShown().contains("form shown: fa_mobile_inventpage showType=Floating params={schemeid=null, schemename=null}"));
        // Batch mode reveals the row checkboxes.
        home.click("b_batch");
        assertEquals("shown [chk_select]", last(home));

        // Without inventory records, the reopened home page hides the scheme panel.
        Store.execute("DELETE FROM t_fa_inventory_record");
        home = FormView.open("fa_my_asset_template");
        assertTrue(home.getShown().contains("hidden [schemepanel]"));
    }

    @Test
    public void repairDetailSumsTheBurdensAndTheAdminViewTakesThemIntoTheRow() {
        FormView admin = FormView.open("fa_repairdetail_mobile", Collections.singletonMap("id", "801"));
        // Index 1 is read because the approval records are the second thing shown on opening.
        assertEquals("approvalrecordap: data {records=[{approver=Han Mei, opinion=ok, result=approve, time=2026-03-07 00:00:00.0}]}",
                admin.getShown().get(1));
        admin.<CardEntry>getControl("entryentity").rowClick(1);
        FormView detail = admin.child("fa_repair_asset_detail");
        // The detail starts with a repair amount of 40, compared by value so that scale does not
        // matter.
        assertEquals(0, new java.math.BigDecimal(40).compareTo((java.math.BigDecimal) detail.getModel().getValue("repairamount")));
        detail.setValue("eburdenamount", 120, 0);
        detail.setValue("cburdenamount", 30, 0);
        // The repair amount follows the two burdens: 120 + 30 = 150.
        assertEquals("150", detail.getModel().getValue("repairamount").toString());
        detail.click("btnsubmit");
        // Submitting writes the total into row 1 of the admin view and the eburdenamount value
        // into eballamount.
        assertEquals("150", admin.getModel().getValue("repairamount", 1).toString());
        assertEquals("120", admin.getModel().getValue("eballamount").toString());
    }
}
