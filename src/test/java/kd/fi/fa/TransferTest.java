/*
 * Opens the desktop and mobile transfer forms through FormView on the cards example, which is
 * loaded again before each test. The tests check the pickers, the refusals on open and what a
 * submitted bill stores. The desktop form takes its starting card from four parameters, the same
 * keys the card widgets pass, while the mobile form takes only a card id. A refused open logs a
 * message or error and leaves the view closed.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Transfers on the example's data (example/cards.json): Li Lei (Sales Dept of Group Co) uses cards
 * 201 and 203 (ready), 204 (a data asset) and 205 (being changed) of Org A; Han Mei is in the
 * Service Dept; Wang Wu has no department.
 */
public class TransferTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("cards", 1001L);
    }

    /**
     * Starts the bill from card 201 of unit 11 at place 53; only the status varies between tests.
     */
    private static Map<String, Object> params(String status) {
        Map<String, Object> params = new HashMap<>();
        params.put("realcardid", "201");
        params.put("cardstatus", status);
        params.put("assetunitid", "11");
        params.put("storeplaceid", "53");
        return params;
    }

    @Test
    public void aDesktopTransferOffersTheUsersOtherCardsAndSubmits() {
        FormView view = FormView.open("fa_asset_transfer", params("READY"));
        // Because card 201 already starts the bill, the card picker offers only the user's other
        // cards 203 and 205. The data asset 204 is left out.
        assertEquals(Arrays.asList(203L, 205L), view.f7("realcard", 0));
        assertEquals(Arrays.asList(1002L, 1003L), view.f7("receiver", 0));
        view.setValue("receiver", 1002L, 0);
        // Choosing receiver 1002 limits the receiving-department picker to 41 and 42.
        assertEquals(Arrays.asList(41L, 42L), view.f7("receiver_dpt", 0));
        view.newRow("assettransferentry");
        view.setValue("realcard", 203L, 1);
        view.operate("submit");
        // Submit sets billstatus B, the receiver's Service Dept, the applier's Sales Dept, the
        // group org and the asset org Org A.
        DynamicObject bill = QueryServiceHelper.queryOne("fa_asset_transfer", "billstatus,receiver_dpt.name,dptnames.name,org.name,assetorg.name", null);
        assertEquals("B|Service Dept|Sales Dept|Group Co|Org A", String.join("|", bill.getString("billstatus"), bill.getString("receiver_dpt.name"),
                bill.getString("dptnames.name"), bill.getString("org.name"), bill.getString("assetorg.name")));
        // Each entry row keeps its card's use department and amount. setScale(3) has no rounding
        // mode, so an amount with more than three non-zero decimals would throw
        // ArithmeticException here.
        assertEquals("[FA-O11-C01-0001 Sales Dept 2.345, FA-O11-C01-0101 Service Dept 1.000]", QueryServiceHelper.query("fa_asset_transfer",
                "assettransferentry.realcard.number n,assettransferentry.usedept.name d,assettransferentry.amount a", null).stream()
                .map(r -> r.getString("n") + " " + r.getString("d") + " " + r.getBigDecimal("a").setScale(3)).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void aDesktopTransferNeedsAReadyCardAndADepartment() {
        FormView view = FormView.open("fa_asset_transfer", params("CHANGING"));
        // A CHANGING card is refused on open and the view is closed.
        assertTrue(view.getShown().contains("message: 实物卡片不是就绪状态，无法进行移交操作。") && !view.isOpen());
        // This user has no department, so even a READY card is refused.
        RequestContext.get().setCurrUserId(1003L);
        view = FormView.open("fa_asset_transfer", params("READY"));
        assertTrue(view.getShown().contains("message: 该用户没有部门，无法进行资产移交。") && !view.isOpen());
    }

    @Test
    public void aMobileTransferSubmitsAndClosesWithAnUpdate() {
        FormView view = FormView.open("fa_asset_transfer_mob", java.util.Collections.<String, Object>singletonMap("id", 203L));
        // On open the mobile form shows the applier's name and picture for card 203.
        assertTrue(view.getShown().containsAll(Arrays.asList("lab_applier_name: Li Lei", "img_applier: http://localhost:8080/image/pic/lilei.png")));
        view.setValue("receiver", 1002L, 0);
        assertEquals("Service Dept", view.getModel().getDataEntity().getString("receiver_dpt.name"));
        assertEquals(Arrays.asList(41L, 42L), view.f7("receiver_dpt", 0));
        view.click("btn_edit");
        // btn_edit opens fa_transfer_edit_mob; the same view is then submitted.
        assertEquals("fa_transfer_edit_mob", view.getOpened().get(0).getFormId());
        view.operate("submit");
        // A successful mobile submit returns ReturnDataBean(CloseAndUpdate) and closes the view.
        assertTrue(view.getShown().contains("returns ReturnDataBean(CloseAndUpdate)") && !view.isOpen());

        view = FormView.open("fa_asset_transfer_mob", java.util.Collections.<String, Object>singletonMap("id", 205L));
        // Card 205 is being changed, so the mobile form logs the refusal as an error rather than a
        // message, and closes.
        assertTrue(view.getShown().contains("error: 实物卡片不是就绪状态，无法进行移交操作。") && !view.isOpen());
    }
}
