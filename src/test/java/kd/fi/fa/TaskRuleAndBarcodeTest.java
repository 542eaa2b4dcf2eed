/*
 * Drives the inventory task-rule dialog and the barcode upgrade form through FormView on the
 * inventory example, which is loaded again before each test. The rule tests open the dialog with a
 * JSON rule passed as entryjson, edit its rows and press btnok. They then read the outcome from
 * the last shown entry: either an error, or "returns " followed by the rule JSON once the dialog
 * has closed. The barcode tests run the old or fast upgrade on an org, or an upgrade of picked
 * cards. They compare every card's barcode in id order and, in two cases, the upgrade log.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Inventory task rules and barcode upgrades on the example's data (example/inventory.json):
 * Laptops are a sub-category of Computers; the barcode rule gives "69" and a ten-digit serial from
 * 100; Org A's cards have no barcode (201, backup 205, 206), a dashed one (202) and a twelve-digit one (203).
 */
public class TaskRuleAndBarcodeTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("inventory", 1001L);
    }

    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    private static List<String> barcodes() {
        // Gives one barcode per card in id order, so each list position stands for one card across
        // all tests.
        return QueryServiceHelper.query("fa_card_real", "barcode", null, "id").stream().map(r -> r.getString("barcode")).collect(Collectors.toList());
    }

    private static FormView openRule() {
        // Row 1 carries status B and task 3001. The test below expects its person to be locked and
        // its deletion refused, with the message calling it row [2] because messages count rows
        // from 1.
        String rule = "{\"rulename\": \"By category\", \"splitfields\": \"assetcat,storeplace\", \"entryRows\": ["
                + "{\"splitFieldMap\": {\"assetcat\": \"51\", \"storeplace\": \"61\"}, \"inventperson\": 1001, \"taskStatus\": \"A\"},"
                + "{\"splitFieldMap\": {\"assetcat\": \"53\", \"storeplace\": \"\"}, \"inventperson\": 1002, \"taskStatus\": \"B\", \"taskId\": 3001}]}";
        return FormView.open("fa_inventory_taskrule", Collections.<String, Object>singletonMap("entryjson", rule));
    }

    @Test
    public void aTaskRuleRefusesOverlapsAndReturnsTheRule() {
        FormView view = openRule();
        assertTrue(view.getShown().containsAll(Arrays.asList("splitfields: choices [assetcat=assetcat, storeplace=storeplace, headusedept=headusedept]",
                "locked [inventperson] on row 1", "locked [splitfields]")));
        view.deleteRow("taskruleentity", 1);
        assertEquals("error: 行 [2] 任务状态不是未下达，不能删除。", last(view));
        view.newRow("taskruleentity");
        // Category 52 at place 61 shares row 0's place with a different category. The dialog still
        // reports a duplicate split on row 3 (entry index 2 plus one), and moving the row to place
        // 62 lets it pass.
        view.setValue("assetcat", Arrays.asList(52L), 2);
        view.setValue("storeplace", 61L, 2);
        view.setValue("inventperson", 1002L, 2);
        view.click("btnok");
        assertEquals("error: 第3行，任务拆分存在重复。", last(view));
        view.setValue("storeplace", 62L, 2);
        view.click("btnok");
        // On success the dialog closes and logs "returns " plus the rule JSON. The third row's
        // splitFieldMap holds the ids as strings, "52" and "62".
        String returned = last(view).substring("returns ".length());
        assertEquals("{\"assetcat\":\"52\",\"storeplace\":\"62\"}",
                JSON.parseObject(returned).getJSONArray("entryRows").getJSONObject(2).getString("splitFieldMap"));
        assertTrue(!view.isOpen());
    }

    @Test
    public void aTaskRuleNeedsANameAndAPersonPerRow() {
        // A rule opened without entryjson has no name, so btnok stops at the name check.
        FormView blank = FormView.open("fa_inventory_taskrule");
        blank.click("btnok");
        assertEquals("error: 名称不能为空。", last(blank));
        FormView view = openRule();
        // Once a name is set, the new row without an inventperson is refused and reported as row
        // 3.
        view.setValue("rulename", "R", 0);
        view.newRow("taskruleentity");
        view.setValue("assetcat", Arrays.asList(52L), 2);
        view.setValue("storeplace", 62L, 2);
        view.click("btnok");
        assertEquals("error: 第3行，盘点负责人不能为空。", last(view));
    }

    @Test
    public void theOldUpgradeMakesDashedAndEmptyBarcodesAnewAndCompletesTwelveDigits() {
        FormView view = FormView.open("fa_barcode_upgrade");
        view.setValue("org", 11L, 0);
        view.click("oldupdatebtn");
        assertEquals("success: 升级实物卡片条形码数据完成。", last(view));
        // Org 11's empty barcodes and the dashed 69-0000000001 get serials from 100 in id order.
        // The twelve-digit 690000000001 gets its EAN-13 check digit: 6·1+9·3+1·3=36, so the digit
        // is 4, giving 6900000000014. The fourth card stays empty.
        assertEquals(Arrays.asList("690000000100", "690000000101", "6900000000014", "", "690000000102", "690000000103"), barcodes());
    }

    @Test
    public void theOldUpgradeStopsWithItsErrorOnABarcodeItCannotComplete() {
        // Makes card 203's barcode twelve letters, which the EAN-13 completion cannot take.
        Store.execute("UPDATE t_fa_card_real SET fbarcode = 'ABCDEFGHIJKL' WHERE fid = 203");
        FormView view = FormView.open("fa_barcode_upgrade");
        view.setValue("org", 11L, 0);
        view.click("oldupdatebtn");
        assertEquals("error: 升级实物卡片条形码失败：EAN-13 needs 12 digits: ABCDEFGHIJKL。", last(view));
        // After the error no card gets a new barcode, not even the empty first card, which comes
        // before 203 in id order.
        assertEquals(Arrays.asList("", "69-0000000001", "ABCDEFGHIJKL", "", "", ""), barcodes());
    }

    @Test
    public void theFastUpgradeNumbersTheUnitsCardsWithoutBarcodeAndLogsIt() {
        FormView view = FormView.open("fa_barcode_upgrade");
        view.setValue("org", 12L, 0);
        // Fast mode on org 12 numbers only the fourth card by id, giving it the first serial
        // 690000000100. Every other barcode is unchanged.
        view.setValue("fastmode", true, 0);
        view.click("updatebtn");
        // updatebtn first asks a question, which the test answers with OK before checking results.
        view.answer("OK");
        assertEquals(Arrays.asList("", "69-0000000001", "690000000001", "690000000100", "", ""), barcodes());
        // The log has one entry row: status B, an empty old barcode and the new one, joined by
        // single spaces. That is why two spaces follow the B.
        assertEquals("B  690000000100", QueryServiceHelper.query("fa_barcode_upgarde_log", "status,entryentity.oldbarcode o,entryentity.newbarcode n", null)
                .stream().map(r -> r.getString("status") + " " + r.getString("o") + " " + r.getString("n")).collect(Collectors.joining()));
    }

    @Test
    public void anUpgradeOfAllPickedCardsTakesANumberEach() {
        FormView view = FormView.open("fa_barcode_upgrade");
        // Picking cards 201 and 202 with type B renumbers both in id order, even though 202 had
        // the dashed barcode: they get 690000000100 and 690000000101.
        view.setValue("realcard", Arrays.asList(201L, 202L), 0);
        view.setValue("type", "B", 0);
        view.click("updatebtn");
        view.answer("OK");
        assertEquals(Arrays.asList("690000000100", "690000000101", "690000000001", "", "", ""), barcodes());
    }

    @Test
    public void anUpgradeWithoutAUsableRuleFailsAndLogsTheError() {
        // Loads a disabled code rule 70 for fa_card_real. The upgrade then gets no barcode, shows
        // the error and writes a log entry with status C.
        Store.load(JSON.parseObject("{\"bos_coderule\": [{\"id\": 70, \"bizobject\": \"fa_card_real\", \"enable\": false}]}"));
        FormView view = FormView.open("fa_barcode_upgrade");
        view.setValue("org", 11L, 0);
        view.click("updatebtn");
        view.answer("OK");
        assertEquals("error: 未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", last(view));
        assertEquals("C", QueryServiceHelper.queryOne("fa_barcode_upgarde_log", "status", null).getString("status"));
    }
}
