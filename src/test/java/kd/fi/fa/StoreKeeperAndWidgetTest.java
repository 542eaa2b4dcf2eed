/*
 * Drives the store-keeper form and the two card widgets through FormView on the myasset example,
 * which is loaded again before each test. Each test reads the view's shown log to see what the
 * form displayed, often only its newest entry through last. Tests also check which forms were
 * opened and what was saved or listed. The first test edits the shared fa_storekeeper metadata in
 * place and removes the added field in a finally block, so later opens see the normal form. The
 * last test opens both widgets again as user 1002 and switches back, then checks that the first
 * views still hide the same buttons on a new request.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Store keepers and the card widgets on the example's data (example/myasset.json): Org A has a
 * store keeper; Li Lei uses a ready desk under repair and a phone being changed.
 */
public class StoreKeeperAndWidgetTest {

    @BeforeEach
    public void load() throws Exception {
        // Loads the example data again before every test; 1001 is the current user id that the
        // last test switches back to.
        HostTestData.loadExample("myasset", 1001L);
    }

    /**
     * Gives the newest entry of the shown log; an empty log makes List.get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static String last(FormView view) {
        return view.getShown().get(view.getShown().size() - 1);
    }

    @Test
    public void storeKeeperOffersFreeOrgsAndAtMostFiveDimensions() {
        // Acts as org 12. Org 11 already has a keeper (see anOrgWithAKeeperOpensTheExistingOne),
        // and the org picker below offers 10, 12 and 13 but not 11.
        RequestContext.get().setOrgId(12L);
        // a form whose entry adds a field with the key and type of the card's own
        com.alibaba.fastjson.JSONObject fields = kd.bos.host.Meta.of("fa_storekeeper").json.getJSONObject("entries")
                .getJSONObject("storekeeperentry").getJSONObject("fields");
        // The added field copies the card's assetcat key and its reference to fa_assetcategory, so
        // the form must refuse it with the error that the field's key and type equal the card's.
        fields.put("assetcat", com.alibaba.fastjson.JSON.parseObject("{\"ref\": \"fa_assetcategory\", \"name\": \"实物类别\"}"));
        try {
            assertTrue(FormView.open("fa_storekeeper").getShown().contains("error: 实物类别字段的标识和类型与实物卡片完全一致，请修改标识。"));
        } finally {
            // The metadata object is shared, so the field must come out even if the assertion
            // fails. Otherwise every later open of fa_storekeeper would show the error.
            fields.remove("assetcat");
        }
        FormView view = FormView.open("fa_storekeeper");
        assertTrue(view.getShown().stream().noneMatch(s -> s.startsWith("error")));
        // Six dimension choices are offered, one more than an org may pick.
        assertEquals("dimension: choices [storeplacedim=存放地点, deptdim=使用部门, catdim=资产类别, unitdim=计量单位, userdim=使用人, orgdim=资产组织]",
                view.getShown().get(view.getShown().size() - 1));
        assertEquals(Arrays.asList(10L, 12L, 13L), view.f7("org", 0));
        // Dimensions are a comma-wrapped list of keys. Picking all six breaks the limit of five,
        // so the form shows the error and resets the value to an empty string.
        view.setValue("dimension", ",storeplacedim,deptdim,catdim,unitdim,userdim,orgdim,", 0);
        assertEquals("error: 一个资产组织最多可选择5个库房管理维度。", last(view));
        assertEquals("", view.getModel().getValue("dimension"));
        view.setValue("dimension", ",storeplacedim,userdim,", 0);
        assertEquals("shown [userdim]", last(view));
        view.setValue("enable", true, 0);
        view.operate("save");
        // The saved row keeps the raw comma-wrapped keys exactly as they were set.
        assertEquals(",storeplacedim,userdim,", QueryServiceHelper.queryOne("fa_storekeeper", "dimension",
                new QFilter[] { new QFilter("org", "=", 12L) }).getString("dimension"));
        FormView list = FormView.open("fa_storekeeper_list");
        // The list form turns keys into names: ",storeplacedim,userdim," becomes ",存放地点,使用人",
        // keeping the leading comma and dropping the trailing one.
        assertEquals(",存放地点,使用人", list.getRows().get(1).getString("dimension"));
    }

    @Test
    public void anOrgWithAKeeperOpensTheExistingOne() {
        RequestContext.get().setOrgId(11L);
        FormView view = FormView.open("fa_storekeeper");
        // Org 11 already has a keeper, so opening asks whether to edit it. Answering OK opens
        // record 961 in a new main tab and closes this view.
        assertTrue(view.getShown().contains("confirm isEdit: 当前资产组织已有库管员设置，是否直接修改？"));
        view.answer("OK");
        assertEquals("fa_storekeeper showType=MainNewTabPage pkId=961", view.getOpened().get(0).toString());
        assertTrue(!view.isOpen());
    }

    @Test
    public void widgetsHideWhatACardCannotDoAndOpenTheBills() {
        FormView list = FormView.open("fa_assetcardlist_widget");
        // Row 0, opened below as card 202 in READY state, hides only repair. Row 1 hides repair,
        // withdraw and transfer.
        assertTrue(list.getShown().containsAll(Arrays.asList("entryentity: row 0 hides [repair]",
                "entryentity: row 1 hides [repair, withdraw, transfer]")));
        list.getModel().setEntryCurrentRowIndex("entryentity", 0);
        // Transfer on the selected row opens a new fa_asset_transfer bill (pkId null) with the
        // card's id, status, unit and store place, the four keys TransferTest passes by hand.
        list.operate("transfer");
        assertTrue(list.getShown().contains("form shown: fa_asset_transfer showType=MainNewTabPage params={realcardid=202, cardstatus=READY, "
                + "assetunitid=11, storeplaceid=53} pkId=null"));
        list.itemClick("apply");
        assertEquals("fa_asset_apply", list.getOpened().get(0).getFormId());

        FormView cards = FormView.open("fa_assetcard_widget");
        // The card widget uses btn_ keys; for row 1 only the hiding of btn_repair is checked.
        assertTrue(cards.getShown().contains("entryentity: row 1 hides [btn_repair]"));
        cards.getModel().setEntryCurrentRowIndex("entryentity", 1);
        // Drawback is still offered on the CHANGING card 203 and opens fa_asset_drawback with that
        // card's parameters.
        cards.click("btn_drawback");
        assertEquals("fa_asset_drawback showType=MainNewTabPage params={realcardid=203, cardstatus=CHANGING, assetunitid=11, "
                + "storeplaceid=53} pkId=null", cards.getOpened().get(0).toString());
    }

    @Test
    public void widgetsKeepTheirRepairCardsWhenAnotherUserOpensOneAndOpenBillsWithoutAPlace() {
        FormView list = FormView.open("fa_assetcardlist_widget");
        FormView cards = FormView.open("fa_assetcard_widget");
        // The second user opens the same widgets in between, so the test checks that this does not
        // change what the first user's views hide on their next request.
        kd.bos.context.RequestContext.get().setCurrUserId(1002L);
        FormView.open("fa_assetcardlist_widget");
        FormView.open("fa_assetcard_widget");
        kd.bos.context.RequestContext.get().setCurrUserId(1001L);
        // Only entries logged after this point count, so the hides logged at open time cannot
        // satisfy the asserts below.
        int listFrom = list.getShown().size();
        int cardsFrom = cards.getShown().size();
        // Each refresh runs after newRequest, as a separate request the way a later user action
        // would.
        list.newRequest();
        list.updateView("entryentity");
        cards.newRequest();
        cards.updateView("entryentity");
        assertTrue(list.getShown().subList(listFrom, list.getShown().size()).contains("entryentity: row 0 hides [repair]"));
        assertTrue(cards.getShown().subList(cardsFrom, cards.getShown().size()).contains("entryentity: row 1 hides [btn_repair]"));

        // With row 0's store place cleared, transfer still opens the bill, passing storeplaceid as
        // null.
        list.getModel().setValue("storeplace", null, 0);
        list.getModel().setEntryCurrentRowIndex("entryentity", 0);
        list.operate("transfer");
        assertTrue(list.getShown().contains("form shown: fa_asset_transfer showType=MainNewTabPage params={realcardid=202, cardstatus=READY, "
                + "assetunitid=11, storeplaceid=null} pkId=null"));
    }
}
