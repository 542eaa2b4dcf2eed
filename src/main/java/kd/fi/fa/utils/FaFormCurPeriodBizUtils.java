package kd.fi.fa.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;

/**
 * Bills made in the current period of the org's main asset book.
 */
public class FaFormCurPeriodBizUtils {
    /**
     * Callback id of the confirm. guideConfirmCallBack acts only on a closed box that carries this
     * id.
     */
    private static final String GUIDE_CONFIRM = "faCurPeriodGuide";

    /**
     * Before a new bill is made from a list (item "tblnew") of the list's org (page cache "org"):
     * when today lies outside the current period of the org's main book, the user is asked first.
     */
    public static void showGuideConfirm4List(BeforeItemClickEvent evt, IFormView view, String entity, Object plugin) {
        String org = view.getPageCache().get("org");
        // Other toolbar items, and lists with no org in the page cache, pass through untouched.
        if (!"tblnew".equals(evt.getItemKey()) || org == null || org.isEmpty()) {
            return;
        }
        DynamicObject book = FaBizUtils.getAsstBookByOrg(Long.parseLong(org));
        DynamicObject period = book == null ? null : QueryServiceHelper.queryOne("bd_period", "name,begindate,enddate",
                new QFilter[] { new QFilter("id", "=", book.getLong("curperiod")) });
        Date today = new Date();
        // With no book or no current period, the click goes ahead with no question.
        if (period != null && (today.before(period.getDate("begindate")) || today.after(period.getDate("enddate")))) {
            // The click is cancelled here. On Yes, guideConfirmCallBack runs "new" itself, so both
            // methods must be wired into the same plugin.
            evt.setCancel(true);
            view.showConfirm(String.format(ResManager.loadKDString("今天不在资产账簿的当前期间%s内，是否继续新增？", "FaFormCurPeriodBizUtils_0",
                    "fi-fa-business", new Object[0]), period.getString("name")), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(GUIDE_CONFIRM, plugin));
        }
    }

    /** The user said yes: the new bill is made. */
    public static void guideConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) {
        if (GUIDE_CONFIRM.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            view.invokeOperation("new");
        }
    }
}
