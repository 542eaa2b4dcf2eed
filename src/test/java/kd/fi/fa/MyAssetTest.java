package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.fi.fa.business.model.ReturnDataBean;
import kd.fi.fa.utils.FapUtils;

/**
 * The my-asset widgets and mobile list, on data of two users with bills and cards in every status
 * (src/test/resources/myasset.json); user 1001 is the current one.
 */
public class MyAssetTest {

    @BeforeEach
    public void load() throws Exception {
        // Data from test resources rather than the example, with user 1001 as the current user.
        HostTestData.load("myasset.json", 1001L);
    }

    private static String label(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    @Test
    public void flowWidgetCountsTheUsersOpenBills() {
        FormView view = FormView.open("fa_assetflowinfo_widget");
        // applications A (2 + 1) and B (3); C and the other user's not counted
        assertEquals("6", label(view, "lab_apply_cnt"));
        // transfers SUBMITTED (1 + 1) and TEMPORARY (2); SIGNED and the other user's not counted
        assertEquals("4", label(view, "lab_transfer_cnt"));
        assertEquals("1", label(view, "lab_drawback_cnt"));
        // The same distinct count that getInventoryCount gives below.
        assertEquals("4", label(view, "lab_inventory_cnt"));
        // repairs in B; C and the other user's not counted
        assertEquals("2", label(view, "lab_repairing_cnt"));
    }

    @Test
    public void inventoryCountIsDistinctOverTheThreeWays() {
        // 901 as card user, 902 as checker, 903 both ways, 905 entrusted: each once; 904 and 906
        // are of a closed scheme, and task 804 without records counts nothing
        assertEquals(4, FapUtils.getInventoryCount(1001L));
        // a task no longer in checking (status B) takes its records 902 and 903 away
        Store.execute("UPDATE t_fa_invent_taskrule SET fentrystatus = 'B' WHERE fdetailid = 801");
        // Only 901 and 905 remain.
        assertEquals(2, FapUtils.getInventoryCount(1001L));
    }

    @Test
    public void countWidgetCountsCardsInUse() {
        FormView view = FormView.open("fa_myassetcount_widget");
        // Only cards in use count.
        assertEquals("2", label(view, "lab_myasset_cnt"));
    }

    /**
     * Primary keys of the shown rows, in the order they are shown.
     */
    private static List<Object> ids(FormView view) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : view.getRows()) {
            ids.add(row.getPkValue());
        }
        return ids;
    }

    @Test
    public void mobileListShowsTheUsersCardsAndReopensOnUpdate() {
        FormView view = FormView.open("fa_my_asset_template");
        assertEquals(listOf(201L, 202L), ids(view));
        view.search("mobilesearchap", "Laptop");
        assertEquals(listOf(201L), ids(view));
        // A blank search shows all cards again, the same as no search.
        view.search("mobilesearchap", " ");
        assertEquals(listOf(201L, 202L), ids(view));

        // Row 1 is card 202; closing its form with Close opens nothing new.
        view.rowClick(1);
        view.close("fa_mobile", new ReturnDataBean(ReturnDataBean.ActionCode.Close));
        assertEquals(0, view.getOpened().size());
        view.rowClick(1);
        assertEquals("fa_mobile pkId=202", view.getOpened().get(0).toString());
        // Closing with Update reopens the list in a floating window.
        view.close("fa_mobile", new ReturnDataBean(ReturnDataBean.ActionCode.Update));
        assertEquals("fa_my_asset_template app=fa showType=Floating billFormId=fa_mobile",
                view.getOpened().get(0).toString());
    }

    /**
     * Builds the expected ids in the given order.
     */
    private static List<Object> listOf(Object... ids) {
        List<Object> list = new ArrayList<>();
        for (Object id : ids) {
            list.add(id);
        }
        return list;
    }
}
