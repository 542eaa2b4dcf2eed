/*
 * Tests for the fixed-asset lists on the cards example, run as user 1001 in org 11. Each test
 * opens a list through FormView, sometimes with custom parameters, a parent form id or an extra
 * QFilter. It then compares the primary keys of the visible rows, the org choices of the filter,
 * or the forms and messages that clicks and hyperlinks produce.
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

import kd.bos.context.RequestContext;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The fixed-asset lists on the example's data (example/cards.json): Org A has books of the
 * Accounting and Tax depreuses (current period 2020-01), Org B one of Accounting (2000-2099); fin
 * card 301 is live, 303 cleared and 305 an old version, all of Org A and Accounting.
 */
public class ListsTest {

    @BeforeEach
    public void load() throws Exception {
        HostTestData.loadExample("cards", 1001L);
        RequestContext.get().setOrgId(11L);
    }

    /**
     * Lists the primary keys of the rows currently shown, in display order.
     */
    private static List<Object> ids(FormView list) {
        return list.getRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    /**
     * Builds the customfilter map that FilterContainer.search expects, restricting org.id to the
     * given org.
     */
    private static Map<String, List<Map<String, List<Object>>>> orgSearch(String org) {
        Map<String, List<Object>> column = new HashMap<>();
        column.put("FieldName", Arrays.asList((Object) "org.id"));
        column.put("Value", Arrays.asList((Object) org));
        return Collections.singletonMap("customfilter", Collections.singletonList(column));
    }

    /**
     * Sets a parent form id and, when given, adds a QFilter to the list. The cast assumes
     * FormView.parameter returns a list parameter for a list form.
     */
    private static FormView openFrom(String formId, String parent, QFilter filter) {
        FormShowParameter p = FormView.parameter(formId, new HashMap<>());
        p.setParentFormId(parent);
        if (filter != null) {
            ((ListShowParameter) p).getListFilterParameter().getQFilters().add(filter);
        }
        return FormView.open(p);
    }

    @Test
    public void theFinCardListShowsTheLiveCardsOfTheOrgAndDepreuse() {
        // The list shows only live card 301 by default; searching org 12 gives 304, a depreuse
        // parameter of 62 gives 302, and an appended filter on the old version's number gives
        // nothing.
        FormView list = FormView.open("fa_card_fin_list");
        assertEquals(Arrays.asList(301L), ids(list));
        list.<FilterContainer>getControl("filtercontainerap").search(orgSearch("12"));
        assertEquals(Arrays.asList(304L), ids(list));
        assertEquals(Arrays.asList(302L), ids(FormView.open("fa_card_fin_list", Collections.<String, Object>singletonMap("depreuse", "62"))));
        String appended = new QFilter("number", "=", "FC-201-OLD").toSerializedString();
        assertEquals(Arrays.asList(), ids(FormView.open("fa_card_fin_list", Collections.<String, Object>singletonMap("appendedFilter", appended))));
    }

    @Test
    public void aPeriodCloseDetailShowsEveryVersionButNoSplitCards() {
        // Opened from a period-close detail, the list drops the live-only restriction and shows
        // the live card, the cleared card and the old version.
        assertEquals(Arrays.asList(301L, 303L, 305L), ids(openFrom("fa_card_fin_list", "gl_periodclosedetails", null)));
    }

    @Test
    public void theDepreciationListShowsAuditedBillsAndOpensTheirVoucher() {
        FormView list = FormView.open("fa_depre_list");
        assertEquals(Arrays.asList(501L), ids(list));
        // Clicking the voucher number of row 0 opens gl_voucher in a new tab for pk 501.
        list.<BillList>getControl("billlistap").hyperLinkClick("vounchernumber", 0);
        assertEquals("gl_voucher showType=MainNewTabPage params={caption=凭证} pkId=501", list.getOpened().get(0).toString());
    }

    @Test
    public void theDifferenceListOffersThePermittedOrgs() {
        FormView list = FormView.open("fa_invdiffer_list");
        assertEquals(Arrays.asList(10L, 11L, 12L, 41L, 42L), list.<FilterContainer>getControl("filtercontainerap").f7("org.id", "bos_org"));
    }

    @Test
    public void aNewMergeBillOutsideTheCurrentPeriodIsConfirmedFirst() {
        // For org 11, whose current period does not contain today, a new bill asks for
        // confirmation and opens nothing until the answer is Yes. For org 12 the new bill opens at
        // once, making two opened forms.
        FormView list = FormView.open("fa_mergebill_list");
        assertEquals(Arrays.asList(11L, 12L), list.<FilterContainer>getControl("filtercontainerap").f7("org.id", "bos_org"));
        list.itemClick("tblnew");
        assertEquals("confirm faCurPeriodGuide: 今天不在资产账簿的当前期间2020-01内，是否继续新增？", list.getShown().get(list.getShown().size() - 1));
        assertTrue(list.getOpened().isEmpty());
        list.answer("Yes");
        assertEquals("fa_mergebill", list.getOpened().get(0).getFormId());
        list.<FilterContainer>getControl("filtercontainerap").search(orgSearch("12"));
        assertEquals(Arrays.asList(602L), ids(list));
        list.itemClick("tblnew");
        assertEquals(2, list.getOpened().size());
    }

    @Test
    public void theRestartListLinksToTheClearBillAndTheCard() {
        FormView list = FormView.open("fa_restartrealbill_list");
        BillList grid = list.getControl("billlistap");
        // The clear-bill link opens bill 701. The card link of row 1 finds no real card and shows
        // an error, while row 0 opens card 201.
        grid.hyperLinkClick("clearbillid_billno", 0);
        assertEquals("fa_clearbill showType=MainNewTabPage pkId=701", list.getOpened().get(0).toString());
        grid.hyperLinkClick("realcard_number", 1);
        assertEquals("error: 查询不到实物卡片，跳转失败。", list.getShown().get(list.getShown().size() - 1));
        grid.hyperLinkClick("realcard_number", 0);
        assertEquals("fa_card_real showType=MainNewTabPage pkId=201", list.getOpened().get(1).toString());

        // Opened from fa_new_depre with an org filter, the list defaults org to 11 and status to A
        // and B, and shows two rows that share pk 801.
        FormView fromDepre = openFrom("fa_restartrealbill_list", "fa_new_depre", new QFilter("org", "=", 11L));
        assertTrue(fromDepre.getShown().containsAll(Arrays.asList("org.id: default [11]", "billstatus: default [A, B]")));
        assertEquals(Arrays.asList(801L, 801L), ids(fromDepre));
    }
}
