/*
 * Drives the fixed-asset home page form through a simulated host, loading the same example data as
 * user 1001 and opening the page fresh for every test. Helpers read the last shown message, fire
 * guide link events and summarise a guide node from the general control's refreshNodes data. With
 * these, the tests assert on which org the page opens on, the guide-step counts and lock flags,
 * the guide state cached per org, and the outcome of ending initialisation.
 */
package kd.fi.fa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.cache.AppCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.FormView;
import kd.bos.host.Store;

/**
 * The fixed-asset home page on the example's data (example/myasset.json): Org A initialising with
 * an unaudited initial card, Org B initialising without cards, Org C initialised.
 */
public class MainpageTest {
    /**
     * Reassigned when a test reopens the page after changing stored data, so later helper calls
     * read the new form.
     */
    private FormView view;

    @BeforeEach
    public void open() throws Exception {
        // Loads the data before the page opens, since the assertions made right after opening
        // depend on it.
        HostTestData.loadExample("myasset", 1001L);
        view = FormView.open("fa_mainpage_grid");
    }

    private String last() {
        // Throws IndexOutOfBoundsException if nothing has been shown yet.
        return view.getShown().get(view.getShown().size() - 1);
    }

    private void clickLink(String node, String dataStatus) {
        // The payload is built as text and passed through parseObject and toJSONString, which
        // yields compact JSON; node and dataStatus are spliced in unescaped, so they must not
        // contain quotes.
        view.customEvent("clicklink", JSON.toJSONString(JSON.parseObject("{\"initGuideEvent\": true, \"type\": \"clicklink\", \"nodeKey\": \""
                + node + "\", \"dataStatus\": \"" + dataStatus + "\", \"top.outerWidth\": 1000, \"top.outerHeight\": 800}")));
    }

    @SuppressWarnings("unchecked")
    private String node(String key) {
        // Scans the refreshNodes list left by the last guide action and returns null when no node
        // has the key.
        for (Map<String, Object> n : (List<Map<String, Object>>) view.<CustomControl>getControl("generalctrl").getData().get("refreshNodes")) {
            if (key.equals(n.get("nodeKey"))) {
                // For example, dataCount 1 with lock absent, confirmed true and visible false
                // reads "1 confirmed hidden"; a node counts as hidden unless visible is exactly
                // true, so a missing flag also reads hidden.
                return n.get("dataCount") + (Boolean.TRUE.equals(n.get("lock")) ? " locked" : "")
                        + (Boolean.TRUE.equals(n.get("confirmed")) ? " confirmed" : "") + (Boolean.TRUE.equals(n.get("visible")) ? "" : " hidden");
            }
        }
        return null;
    }

    @Test
    public void opensOnTheFirstPermittedOrgWithTheGuide() {
        // Org 11 is the first of the three orgs offered below, and since it is still initialising
        // the guide's first step is shown.
        assertEquals(11L, view.getModel().getDataEntity().getLong("orgid"));
        assertTrue(view.getShown().contains("shown [step1, begininit]"));
        assertEquals(Arrays.asList(11L, 12L, 13L), view.f7("orgid", 0));
        // Switching to org 13, the initialised org, fills depreuse and marks inited.
        view.setValue("orgid", 13L, 0);
        assertEquals(21L, view.getModel().getDataEntity().getLong("depreuseid"));
        assertEquals(true, view.getModel().getValue("inited"));

        // With no orgs left, the reopened page locks the org field.
        Store.execute("DELETE FROM t_org_org");
        view = FormView.open("fa_mainpage_grid");
        assertTrue(view.getShown().contains("locked [orgid]"));
    }

    @Test
    public void guideStepsCountTheNodesAndKeepTheirStateInTheAppCache() {
        // Takes the guide's first steps (begin, multiple books, has initial cards); the node
        // counts below reflect these choices.
        view.itemClick("begininit");
        view.itemClick("btnmultibook");
        view.itemClick("hasinitcard");
        assertEquals("2", node("fa_assetcategory"));
        assertEquals("1", node("fa_initcard_fin"));
        // locked: there is no depreciation method yet
        assertEquals("0 locked", node("node_endinit"));
        clickLink("fa_storeplace", "1");
        assertEquals("fa_base_tree", view.getOpened().get(0).getFormId());
        view.close("fa_base_tree", null);
        assertEquals("1 confirmed", node("fa_storeplace"));
        // The guide state is kept under a key prefixed with the org id, here 11, and it records
        // both the confirmed nodes and the book choice.
        Map<?, ?> status = AppCache.get("fa").get("11.initguide.status", Map.class);
        assertEquals(true, status.get("fa_storeplace"));
        assertEquals(true, status.get("multiBook"));

        clickLink("fa_depremethod", "0");
        assertEquals("fa_depremethod", view.getOpened().get(0).getFormId());
        view.click("booktypepanel");
        // Closing the setup with multiBook and initcard false hides the nodes tied to those
        // choices, while they keep their confirmed flag.
        view.close("fa_initguide_setup", JSON.parseObject("{\"multiBook\": false, \"initcard\": false}"));
        assertEquals("1 confirmed hidden", node("fa_depreuse"));
        assertEquals("1 confirmed hidden", node("fa_initcard_real"));
    }

    @Test
    public void endingInitialisationFailsOnUnauditedCardsAndEndsACleanOrg() {
        view.itemClick("begininit");
        view.itemClick("btnonebook");
        view.itemClick("hasinitcard");
        // Ending with status 0 first asks for confirmation, and the end runs only on the answer
        // Yes.
        clickLink("node_endinit", "0");
        assertTrue(last().startsWith("confirm endinit: 以下项目尚未设置/查看，是否确认结束初始化？"));
        view.answer("Yes");
        // The single book of org 11 fails because its initial card is unaudited, so the org stays
        // uninitialised.
        assertEquals("message 结束初始化：成功0条，失败1条。: Book A: 存在未审核的初始化财务卡片。", last());
        assertEquals(false, view.getModel().getValue("inited"));

        // Adds a non-main book of depreuse 21 with status A for org 12 before switching to that
        // org.
        kd.bos.host.Store.load(com.alibaba.fastjson.JSON.parseObject("{\"fa_assetbook\": [{\"id\": 30, \"name\": \"Book B tax\", \"org\": 12, "
                + "\"depreuse\": 21, \"ismainbook\": false, \"status\": \"A\", \"curperiod\": 1}]}"));
        view.setValue("orgid", 12L, 0);
        assertTrue(view.getShown().contains("shown [step1, begininit]"));
        view.itemClick("begininit");
        view.itemClick("btnonebook");
        // Choosing no initial cards leaves nothing to audit, so ending succeeds.
        view.itemClick("noinitcard");
        clickLink("node_endinit", "0");
        view.answer("Yes");
        assertEquals(true, view.getModel().getValue("inited"));
        // Book 32's status becomes C once initialisation ends.
        assertEquals("C", kd.bos.servicehelper.QueryServiceHelper.queryOne("fa_assetbook", "status",
                new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("id", "=", 32L) }).getString("status"));
        // Ending also removes org 12's cached guide state.
        assertFalse(AppCache.get("fa").get("12.initguide.status", Map.class) != null);
    }
}
