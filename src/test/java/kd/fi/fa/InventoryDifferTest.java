/*
 * Tests for inventory differences on the inventory example, run as org 11. withDifferences drives
 * a new bill through scheme selection and the task picker, which fills the difference entries. The
 * tests then check the computed quantities and amounts, the saved loss total, the change-mode
 * lookups per row, the default currency, and the controls shown for a bill that has already been
 * handled.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory differences on the example's data (example/inventory.json): scheme 501 of Org A has
 * task 601 with audited records of a lost laptop (book 1, counted 0, original value 1000 in the
 * default depreuse), a desk found twice and a phone as booked; Org B has no asset book.
 */
public class InventoryDifferTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("inventory", 1001L);
        // Org 11 has an asset book; one test switches to org 12 to reach the currency error.
        RequestContext.get().setOrgId(11L);
    }

    /**
     * Clicks once with no scheme to get the tip, then sets scheme 501 so the second click opens
     * the task picker as the first child. Closing the picker with scheme, task and org values
     * hands them back to the bill, which fills its entries.
     */
    private static FormView withDifferences() {
        FormView view = FormView.open("fa_invdiffer");
        view.itemClick("inventorydifferadd");
        assertEquals("tip: 请先选择“盘点方案”。", view.getShown().get(view.getShown().size() - 1));
        view.setValue("inventscheme", 501L, 0);
        view.itemClick("inventorydifferadd");
        assertEquals("fa_invdiffer_scheme_task", view.getOpened().get(0).getFormId());
        Map<String, Object> picked = new HashMap<>();
        picked.put("inventscheme", 501L);
        picked.put("inventorytask", 601L);
        picked.put("assetunit", 11L);
        view.close("fa_invdiffer_scheme_task", Collections.singletonList(picked));
        return view;
    }

    @Test
    public void theDifferencesOfTheAuditedRecordsFillTheBill() {
        FormView view = withDifferences();
        // The laptop, booked at 1 and counted at 0, gives -1 and -1000, its full value; the desk
        // gives +1 with amount 0; the phone, counted as booked, gets no row.
        assertEquals("[CARD-201 B -1.00 -1000.00, CARD-202 A 1.00 0]", view.getModel().getEntryEntity("fa_invdiffererentry").stream()
                .map(r -> r.getString("number") + " " + r.getString("inventorydiffer") + " " + r.get("differquantity") + " " + r.get("differamount"))
                .collect(Collectors.toList()).toString());
        view.operate("save");
        // After saving, the bill with status A holds a loss amount of 1000; compareTo ignores
        // scale differences such as 1000.00.
        assertEquals(0, new BigDecimal("1000").compareTo(QueryServiceHelper.queryOne("fa_invdiffer", "inventorylossamount",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("billstatus", "=", "A") }).getBigDecimal("inventorylossamount")));
    }

    @Test
    public void aPartialLossIsValuedPerUnitAndAFoundAssetGainsFromNothing() {
        // Record 701 becomes booked 3 and counted 2, and currency precision becomes 8, so the loss
        // is 1000 / 3 for one unit, which is -333.33333333. Record 702, booked 0 and counted 1,
        // gains with amount 0.
        kd.bos.host.Store.execute("UPDATE t_fa_inventory_record SET fbookquantity = 3, finventoryquantity = 2 WHERE fid = 701");
        kd.bos.host.Store.execute("UPDATE t_fa_inventory_record SET fbookquantity = 0, finventoryquantity = 1 WHERE fid = 702");
        kd.bos.host.Store.execute("UPDATE t_bd_currency SET famtprecision = 8");
        FormView view = withDifferences();
        assertEquals("[-333.33333333 3, 0 1]", view.getModel().getEntryEntity("fa_invdiffererentry").stream()
                .map(r -> r.get("differamount") + " " + r.get("inventorydifferstatus")).collect(Collectors.toList()).toString());
    }

    @Test
    public void aChangeModeMustFitTheDifference() {
        FormView view = withDifferences();
        // Each row offers only the change mode that fits its difference: 902 for the loss row and
        // 901 for the gain row.
        assertEquals(Arrays.asList(902L), view.f7("changemode", 0));
        assertEquals(Arrays.asList(901L), view.f7("changemode", 1));
        // Setting the gain's mode 901 on the loss row is rejected and leaves the value null, while
        // 902 is accepted.
        view.setValue("changemode", 901L, 0);
        assertNull(view.getModel().getValue("changemode", 0));
        view.setValue("changemode", 902L, 0);
        assertEquals(902L, view.getModel().getEntryEntity("fa_invdiffererentry").get(0).getLong("changemode_id"));
        assertEquals(Arrays.asList(501L), view.f7("inventscheme", 0));
        assertEquals(Arrays.asList(11L), view.f7("org", 0));
    }

    @Test
    public void theCurrencyComesFromTheMainBookAndTheButtonsFromTheStatus() {
        // Org 11 gets its currency from its main book; org 12 has none, so opening the bill shows
        // the currency error. Handled bill 950 shows the handle button, hides save and locks its
        // header fields.
        assertEquals("Yuan", ((kd.bos.dataentity.entity.DynamicObject) FormView.open("fa_invdiffer").getModel().getValue("currency")).getString("name"));
        RequestContext.get().setOrgId(12L);
        assertTrue(FormView.open("fa_invdiffer").getShown().contains("error: 获取核算组织主账簿的币别失败，请检查核算组织是否为空或相关配置是否有误。"));
        FormView handled = FormView.openBill("fa_invdiffer", 950L);
        assertTrue(handled.getShown().containsAll(Arrays.asList("shown [inventoryhandle]", "hidden [bar_save]",
                "locked [inventscheme, billno, inventorylossamount, org, billstatus]")));
    }
}
