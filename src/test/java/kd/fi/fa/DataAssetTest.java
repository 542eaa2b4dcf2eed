/*
 * Exercises the data-asset card and its detail dialog: adding and disabling details, the lock that
 * keeps two views from changing one card at once, a concurrent change detected through the stored
 * last-modify time, a draft's quantity recomputed from its rows, and a detail with no time on open
 * and on import. Each test reloads the inventory example for user 1001. The helpers render each
 * detail as time, quantity and status, and the card's scaleqty as a plain number, so assertions
 * compare simple strings.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data assets on the example's data (example/inventory.json): audited card 1201 has details of
 * January (50) and March (80, in effect); draft card 1202 has rows of April (12) and February (10).
 */
public class DataAssetTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("inventory", 1001L);
    }

    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    /**
     * substring(0, 10) keeps only the date part of the modify time and stripTrailingZeros drops
     * the decimal scale, so a row of quantity 80.0000 and status 1 prints its date followed by "80
     * 1".
     */
    private static List<String> details(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("detailmdftime").substring(0, 10) + " "
                + r.getBigDecimal("detailqty").stripTrailingZeros().toPlainString() + " " + r.getString("detailstatus")).collect(Collectors.toList());
    }

    /**
     * Goes through the value's string form so any numeric type compares alike; toPlainString
     * matters after stripping zeros, as 100 would otherwise print as 1E+2.
     */
    private static String scaleQty(FormView card) {
        return new BigDecimal(card.getModel().getValue("scaleqty").toString()).stripTrailingZeros().toPlainString();
    }

    @Test
    public void aModifyAddsADetailOnceItsTimeIsNewAndReleasesTheCard() {
        FormView card = FormView.openBill("fa_dataasset_card", 1201L);
        // The audited card lists its two details in time order, both enabled (status 1).
        assertEquals(Arrays.asList("2026-01-01 50 1", "2026-03-01 80 1"), details(card));
        card.itemClick("tb_modify");
        FormView dialog = card.child("fa_dataassetdetail");
        // Confirming without any new row is refused as unchanged.
        dialog.operate("confirmmodify");
        assertEquals("error: 数据明细无变化。", last(dialog));
        dialog.newRow("entryentity");
        dialog.setValue("detailmdftime", "2026-03-01 00:00:00", 0);
        dialog.setValue("detailqty", 95, 0);
        // A new row whose time equals an existing detail's is refused through the operation-result
        // form, which names row 1.
        dialog.operate("confirmmodify");
        assertTrue(last(dialog).startsWith("form shown: bos_operationresult") && last(dialog).contains("第[1]的生效时间已存在，请重新编辑。"));
        dialog.setValue("detailmdftime", "2026-05-01 00:00:00", 0);
        // With a time not yet used the modify succeeds and the dialog closes.
        dialog.operate("confirmmodify");
        assertTrue(!dialog.isOpen());
        assertEquals(Arrays.asList("2026-01-01 50 1", "2026-03-01 80 1", "2026-05-01 95 1"), details(card));
        // The newest detail's quantity, 95, becomes the card's scaleqty.
        assertEquals("95", scaleQty(card));
        // No fa_mutex row remains, so the lock taken when the modify began was released on
        // confirm.
        assertEquals(0, QueryServiceHelper.query("fa_mutex", "id", null).size());
    }

    @Test
    public void aDisableKeepsOneDetailInEffectAndAHeldCardWaits() {
        FormView card = FormView.openBill("fa_dataasset_card", 1201L);
        card.itemClick("tb_disable");
        FormView dialog = card.child("fa_dataassetdetail");
        // Disabling both rows would leave no detail in effect, so the dialog refuses.
        dialog.<EntryGrid>getControl("entryentity").selectRows(0, 1);
        dialog.click("btnokdisable");
        assertEquals("error: 没有生效的数据明细，请重新编辑。", last(dialog));
        dialog.<EntryGrid>getControl("entryentity").selectRows(1);
        dialog.click("btnokdisable");
        // Only the later row is disabled (status 0), and the quantity falls back to the earlier
        // detail, 50.
        assertEquals(Arrays.asList("2026-01-01 50 1", "2026-03-01 80 0"), details(card));
        assertEquals("50", scaleQty(card));

        // A second view of the same card, to show the lock the first view takes.
        FormView other = FormView.openBill("fa_dataasset_card", 1201L);
        card.itemClick("tb_modify");
        other.itemClick("tb_modify");
        // The second view is told to retry later, because the first view's modify holds the card.
        assertEquals("message: 当前数据资产正在进行修改或失效，请稍后重试。", last(other));
    }

    @Test
    public void anotherChangeFirstMakesTheModifyFail() {
        FormView card = FormView.openBill("fa_dataasset_card", 1201L);
        card.itemClick("tb_modify");
        // Moving the stored last-modify time after the dialog opened stands for another user's
        // change, which the confirm must detect.
        kd.bos.host.Store.execute("UPDATE t_fa_dataasset SET flastmodifytime = ? WHERE fid = ?", java.sql.Timestamp.valueOf("2026-04-01 00:00:00"), 1201L);
        FormView dialog = card.child("fa_dataassetdetail");
        dialog.newRow("entryentity");
        dialog.setValue("detailmdftime", "2026-05-01 00:00:00", 0);
        dialog.setValue("detailqty", 95, 0);
        dialog.operate("confirmmodify");
        assertTrue(last(dialog).contains("数据资产已被更新，修改失败。"));
        // The failed modify writes no detail; the base table still holds two rows.
        assertEquals(2, QueryServiceHelper.query("fa_dataassetdetail_base", "id", null).size());
    }

    @Test
    public void aDraftsQuantityFollowsItsLatestEnabledRow() {
        FormView card = FormView.openBill("fa_dataasset_card", 1202L);
        // Rows are listed by time, so the row of 10 comes first although the example lists it
        // second.
        assertEquals(Arrays.asList("2026-02-01 10 1", "2026-04-01 12 1"), details(card));
        card.setValue("detailqty", 11, 0);
        // Editing a quantity records the current user, 1001, as the row's modifier.
        assertEquals(1001L, card.getModel().getEntryEntity("entryentity").get(0).getLong("detailmodifer_id"));
        card.setValue("detailmdftime", "2026-06-01 00:00:00", 0);
        // Giving the edited row the latest time makes its 11 the card's quantity.
        assertEquals("11", scaleQty(card));
        card.<EntryGrid>getControl("entryentity").selectRows(0, 1);
        card.operate("deleteentry");
        // Deleting both rows would leave no enabled detail, so the delete is refused.
        assertTrue(card.getShown().contains("error: 没有生效的数据明细，请重新编辑。"));
        card.<EntryGrid>getControl("entryentity").selectRows(0);
        card.operate("deleteentry");
        // Row 0 is the edited row of 11; once it is deleted the latest remaining enabled row, 12,
        // sets the quantity.
        assertEquals("12", scaleQty(card));
    }

    @Test
    public void aDetailWithoutATimeStillOpensAndImports() {
        // Clears one detail's time directly in the table, outside any form check.
        kd.bos.host.Store.execute("UPDATE t_fa_dataasset_entry SET fdetailmdftime = NULL WHERE fentryid = ?", 1211L);
        // The card still opens and shows an empty time text for that row.
        assertEquals("", FormView.openBill("fa_dataasset_card", 1202L).getModel().getValue("detailmdftimetext", 0));
        FormView page = FormView.openImport("fa_dataasset_card");
        // The second imported row has no time, yet the row is saved.
        page.importRows(Arrays.asList(com.alibaba.fastjson.JSON.parseObject("{\"billno\": \"DA-9\", \"org\": {\"id\": 11}, \"entryentity\": "
                + "[{\"detailqty\": 5, \"detailmdftime\": \"2026-01-01 00:00:00\"}, {\"detailqty\": 7}]}")));
        assertTrue(last(page).startsWith("import row 1 saved as"));
        // The quantity is 5, from the row that has a time, not the untimed 7.
        assertEquals(5, QueryServiceHelper.queryOne("fa_dataasset_card", "scaleqty", new QFilter[] { new QFilter("billno", "=", "DA-9") })
                .getBigDecimal("scaleqty").intValue());
    }
}
