/*
 * Upgrades report data for each selected organisation, for one chosen depreciation purpose and one
 * period. The lookups are chained: depreciation purposes are narrowed to those of enabled asset
 * books of the chosen organisations, and periods are narrowed to those books' period types and id
 * range. On OK, each organisation with a SUCCESS row in fa_upgraded_assetbook is skipped. Every
 * other organisation is upgraded in its own transaction, with the SUCCESS log saved inside it and
 * any ERROR log saved after it closes. The log rows share a purpose key built from a fixed prefix
 * plus the period id, which both addLog and existLog must produce the same way.
 */
package kd.fi.fa.formplugin.rptmediate;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaRptMediateUpgradeUtil;

/**
 * 报表中台数据升级编辑插件
 */
public class FaRptMediateUpgradeEditPlugin extends AbstractFormPlugin {

    private static final String PERIOD = "period";
    private static final String ORG = "org";
    private static final String DEPREUSE = "depreuse";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        MulBasedataEdit orgEdit = this.getControl(ORG);
        orgEdit.addBeforeF7SelectListener(evt -> {
            ListShowParameter parameters = (ListShowParameter) evt.getFormShowParameter();
        });
        BasedataEdit depreuseEdit = this.getControl(DEPREUSE);
        depreuseEdit.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORG);
            // The always-false condition gives an empty lookup until at least one organisation is
            // chosen.
            if (orgs.isEmpty()) {
                // 设置为暂无数据
                evt.addCustomQFilter(QFilter.of("1 != 1"));
            } else {
                List<Long> orgIds = new ArrayList<>(orgs.size());
                for (DynamicObject org : orgs) {
                    // Each row of the multi-select value holds the chosen organisation under
                    // fbasedataid, so its id is read from there.
                    orgIds.add(org.getDynamicObject("fbasedataid").getLong("id"));
                }
                List<DynamicObject> books = FaBizUtils.getEnableAssetBooksByOrgs(orgIds);
                // A set is used so a purpose shared by several books appears only once in the
                // filter.
                Set<Long> depreuseIds = new HashSet<>(books.size());
                for (DynamicObject book : books) {
                    depreuseIds.add(book.getLong("depreuse"));
                }
                evt.addCustomQFilter(new QFilter("id", "in", depreuseIds));
            }
        });
        BasedataEdit period = this.getControl(PERIOD);
        period.addBeforeF7SelectListener(evt -> {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORG);
            DynamicObject depreuse = (DynamicObject) this.getModel().getValue(DEPREUSE);
            // A period can only be narrowed once both organisations and a purpose are chosen;
            // until then the lookup shows nothing.
            if (orgs == null || orgs.isEmpty() || depreuse == null) {
                evt.addCustomQFilter(QFilter.of("1 != 1"));
            } else {
                List<Long> orgIds = new ArrayList<>(orgs.size());
                for (DynamicObject org : orgs) {
                    orgIds.add(org.getDynamicObject("fbasedataid").getLong("id"));
                }
                List<DynamicObject> books = FaBizUtils.getEnableAssetBooksByOrgsAndDepreuse(orgIds, depreuse.getLong("id"));
                List<Long> periodTypeIds = new ArrayList<>(books.size());
                // Example: books with start periods 101 and 105 and current periods 110 and 108
                // give an id range of 101 to 110. With no matching books, the bounds stay at MAX
                // and MIN, so the range matches nothing.
                long minId = Long.MAX_VALUE;
                long maxId = Long.MIN_VALUE;
                for (DynamicObject book : books) {
                    minId = Long.min(book.getLong("startperiod"), minId);
                    maxId = Long.max(book.getLong("curperiod"), maxId);
                    periodTypeIds.add(book.getLong("periodtype"));
                }
                // A period must have one of the books' period types and an id within the
                // start-to-current range across all books.
                evt.addCustomQFilter(new QFilter("periodtype", "in", periodTypeIds).and(new QFilter("id", ">=", minId)).and(new QFilter("id", "<=", maxId)));
            }
        });
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Button) {
            Button source = (Button) evt.getSource();
            if (BTN_OK.equals(source.getKey())) {
                ResManager.getLocaleString("升级中", "FaRptMediateUpgradeEditPlugin_0", "fi-fa-formplugin");
                DynamicObject period = (DynamicObject) this.getModel().getValue(PERIOD);
                DynamicObject depreUse = (DynamicObject) this.getModel().getValue(DEPREUSE);
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORG);
                // Without a depreciation use nothing can be upgraded.
                if (depreUse == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择折旧用途。", "FaRptMediateUpgradeEditPlugin_4", "fi-fa-formplugin", new Object[0]));
                    return;
                }
                List<Long> orgIds = new ArrayList<>(orgs.size());
                for (DynamicObject org : orgs) {
                    orgIds.add(org.getDynamicObject("fbasedataid").getLong("id"));
                }
                if (period != null) {
                    // The count covers organisations skipped as already upgraded plus those
                    // upgraded now, and not failures. Example: three organisations, one already
                    // logged, one succeeding and one failing, report 2.
                    int count = 0;
                    for (Long orgId : orgIds) {
                        // Only SUCCESS rows count as done, so organisations with an ERROR log are
                        // retried on the next click.
                        if(existLog(orgId, depreUse.getLong("id"), period.getLong("id"))){
                            count++;
                            continue;
                        }
                        Exception failure = null;
                        // The upgrade and its SUCCESS log commit together. On an exception the
                        // transaction is marked for rollback and the exception is kept rather than
                        // rethrown, so the loop goes on to the next organisation.
                        try (TXHandle tx = TX.required()) {
                            try {
                                FaRptMediateUpgradeUtil.upgradeDataByOrg(period.getLong("id"), depreUse.getLong("id"), orgId);
                                addLog(orgId, depreUse.getLong("id"), period.getLong("id"), 1, "");
                                tx.commit();
                                count++;
                            } catch (Exception e) {
                                tx.markRollback();
                                failure = e;
                            }
                        }
                        // The ERROR log is written once the rolled-back transaction has closed,
                        // so it persists.
                        if (failure != null) {
                            addLog(orgId, depreUse.getLong("id"), period.getLong("id"), 0, failure.getMessage());
                        }
                    }
                    // The period is cleared after a run, so the next run needs a new period
                    // choice.
                    this.getModel().setValue(PERIOD,null);
                    String msg = String.format(ResManager.loadKDString("%1$s个组织所选期间数据升级成功。", "FaRptMediateUpgradeEditPlugin_1", "fi-fa-formplugin", new Object[0]),count);
                    this.getView().showSuccessNotification(msg);
                } else {
                    String msg = ResManager.loadKDString("请选择期间。", "FaRptMediateUpgradeEditPlugin_3", "fi-fa-formplugin", new Object[0]);
                    this.getView().showTipNotification(msg);
                }
            }
        }
    }

    /**
     * The purpose value joins a fixed prefix with the period id, so one log entity holds a row per
     * organisation, purpose and period. A status of 1 is saved as SUCCESS and any other value as
     * ERROR.
     */
    private void addLog(Long orgId, Long depreUseId, Long periodId, int status, String errMsg) {
        MainEntityType logType = EntityMetadataCache.getDataEntityType("fa_upgraded_assetbook");
        DynamicObject logObj = new DynamicObject(logType);
        logObj.set("org", orgId);
        logObj.set("depreuse", depreUseId);
        logObj.set("purpose", "rptMediateUpgrade" + periodId);
        logObj.set("opdate", new Date());
        logObj.set("errormsg", errMsg);
        logObj.set("status", status == 1 ? "SUCCESS" : "ERROR");
        SaveServiceHelper.save(new DynamicObject[]{logObj});
    }

    /**
     * The purpose key must be built exactly as in addLog, or this check never matches and
     * organisations are upgraded again.
     */
    private boolean existLog(Long orgId, Long depreUseId, Long periodId) {
        QFilter qFilter = new QFilter("org", "=", orgId);
        qFilter.and("depreuse", "=", depreUseId);
        qFilter.and("purpose", "=", "rptMediateUpgrade" + periodId);
        qFilter.and("status", "=", "SUCCESS");
        return QueryServiceHelper.exists("fa_upgraded_assetbook", qFilter.toArray());
    }
}
