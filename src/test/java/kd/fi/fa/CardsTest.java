/*
 * Drives real-card forms through the host FormView and checks both the form model and the stored
 * rows. Each test reloads the cards example, so serials never carry over between tests. The tests
 * cover numbering by the code rule on new, copied and renumbered cards, a disabled rule refusing
 * the save, the number/barcode search and the copy it hands back, and the card message embedded in
 * a financial card.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Real cards on the example's data (example/cards.json): the code rule numbers cards
 * FA-<org>-<category>-<serial>; card 201 (barcode BC201) is in Org A, card 202 in Org B, which the
 * user may not see.
 */
public class CardsTest {

    /**
     * Reloading before every test keeps one test's saves from shifting the serials another
     * expects.
     */
    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("cards", 1001L);
    }

    /**
     * The newest entry the view showed; callers use it only right after an action that shows
     * something.
     */
    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /**
     * Reads the number a save actually stored, as opposed to the number the model proposes.
     */
    private static String numberOf(String assetname) {
        return QueryServiceHelper.queryOne("fa_card_real", "number", new QFilter[] { new QFilter("assetname", "=", assetname) })
                .getString("number");
    }

    @Test
    public void theCodeRuleNumbersANewCardOnSave() {
        FormView view = FormView.open("fa_card_real");
        view.setValue("org", 11L, 0);
        view.setValue("assetcat", 51L, 0);
        // The number is proposed once org and category are set, before any save; it is serial 0002
        // because card 201 already holds FA-O11-C01-0001.
        assertEquals("FA-O11-C01-0002", view.getModel().getValue("number"));
        view.setValue("assetname", "Monitor", 0);
        view.operate("save");
        assertEquals("FA-O11-C01-0002", numberOf("Monitor"));
        view.operate("copy");
        // The copy gets serial 0003, since the saved card now holds 0002.
        assertEquals("FA-O11-C01-0003", view.getModel().getValue("number"));
    }

    @Test
    public void aDisabledRuleRefusesTheSave() {
        FormView view = FormView.open("fa_card_real");
        view.setValue("org", 11L, 0);
        view.setValue("assetcat", 51L, 0);
        view.setValue("assetname", "Monitor", 0);
        // The rule is disabled only after the form was filled, so the refusal comes from the save
        // itself.
        Store.load(JSON.parseObject("{\"bos_coderule\":[{\"id\":71,\"bizobject\":\"fa_card_real\",\"enable\":false}]}"));
        view.operate("save");
        assertEquals("error: 编码规则已禁用，请先启用对应的编码规则再进行操作。", last(view));
        // No card of this asset name was stored, so the refusal happens before any write.
        assertTrue(QueryServiceHelper.query("fa_card_real", "id", new QFilter[] { new QFilter("assetname", "=", "Monitor") }).isEmpty());
    }

    @Test
    public void theSearchMatchesNumberThenBarcodeInPermittedUnitsAndReturnsTheCopy() {
        FormView view = FormView.open("fa_card_real_search");
        view.itemClick("search");
        assertEquals("error: 请输入资产编码/条形码。", last(view));
        view.setValue("productcode", "FA-O12-C02-0001", 0);
        view.itemClick("search");
        // A number outside the permitted units yields no card: the page only shows two labels.
        assertEquals("shown [labelap2, labelap3]", last(view));
        view.setValue("productcode", "BC201", 0);
        view.itemClick("search");
        // The barcode BC201 finds card 201, and a found card hides the search button.
        assertEquals("hidden [search]", last(view));
        view.operate("copy");
        // Copying hands the card id and a copy flag back to the caller and closes the search page.
        assertTrue(view.getShown().contains("returns {realCardId=201, copy=true}"));
        assertTrue(!view.isOpen());
    }

    @Test
    public void aCopyFromTheSearchSavesAsANewScannedCard() {
        // Opens card 201 as a copy with the updateview parameter, as the search's copy would.
        FormView view = FormView.openCopy("fa_card_real", 201L, Collections.<String, Object>singletonMap("updateview", "1"));
        assertEquals("", view.getModel().getValue("number"));
        assertEquals("A", view.getModel().getValue("billstatus"));
        view.operate("save");
        // The copy was numbered on save with Org A's next serial and flagged as scanned.
        assertEquals("SCAN", QueryServiceHelper.queryOne("fa_card_real", "sourceflag,barcode",
                new QFilter[] { new QFilter("number", "=", "FA-O11-C01-0002") }).getString("sourceflag"));
    }

    @Test
    public void theCardMessageShowsTheRealCardAndItsDevices() {
        FormView fin = FormView.openBill("fa_card_fin", 301L);
        // The message form is embedded in the financial card and reads its real card from that
        // parent.
        kd.bos.form.FormShowParameter embedded = new kd.bos.form.FormShowParameter();
        embedded.setFormId("fa_realcard_msg");
        fin.showForm(embedded);
        FormView msg = fin.child("fa_realcard_msg");
        assertTrue(msg.getShown().containsAll(java.util.Arrays.asList("l_number: FA-O11-C01-0001", "l_assetamount: 2.35", "enabled [buttonap]")));
        msg.click("buttonap");
        assertEquals("fa_additiondevice", msg.getOpened().get(0).getFormId());
        msg.click("l_number");
        assertEquals("fa_card_real showType=MainNewTabPage params={caption=实物卡片} pkId=201", msg.getOpened().get(1).toString());
        assertEquals("FA-O11-C01-0001", msg.child("fa_card_real").getModel().getValue("number"));
        FormView blank = FormView.open("fa_card_fin");
        blank.showForm(embedded);
        blank.child("fa_realcard_msg").click("buttonap");
        // On a new financial card there is no real card, so the devices button opens nothing.
        assertTrue(blank.child("fa_realcard_msg").getOpened().isEmpty());
    }

    @Test
    public void aSavedCardRenumberedByItsOrgTakesTheSerial() {
        // Card 203 (asset Tablet) moves to org 12 and is saved, which renumbers it.
        FormView saved = FormView.openBill("fa_card_real", 203L);
        saved.setValue("org", 12L, 0);
        saved.operate("save");
        FormView view = FormView.open("fa_card_real");
        view.setValue("org", 12L, 0);
        view.setValue("assetcat", 51L, 0);
        view.setValue("assetname", "Scanner", 0);
        view.operate("save");
        // The renumbered card took serial 0001, so the new card gets 0002 instead of colliding
        // with it.
        assertEquals("FA-O12-C01-0001 FA-O12-C01-0002", numberOf("Tablet") + " " + numberOf("Scanner"));
    }
}
