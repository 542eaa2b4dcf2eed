/*
 * Regenerates the barcodes of real asset cards through the code-rule service and writes them back
 * with direct SQL, with a log of each run. The upgrade button only asks for confirmation. On Yes,
 * confirmCallBack builds a filter from the selected cards or the org, and createNewUpgradeLog
 * saves a log row in its own transaction. upgrade then streams the matching cards and hands
 * batches to upgradeBatch, which gets the new codes, updates t_fa_card_real, inserts one record
 * row per card, and the log is finally marked B or C. The old-upgrade button takes a separate,
 * unlogged path that repairs only some barcode shapes, and fast mode, org, card selection and type
 * are re-read from the form model at each step.
 */
package kd.fi.fa.inventory.barcode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.common.util.Fa;

import org.jbarcode.JBarcode;
import org.jbarcode.encode.EAN13Encoder;
import org.jbarcode.paint.EAN13TextPainter;
import org.jbarcode.paint.WidthCodedPainter;

/**
 * 盘点 —— 实物卡片条码升级
 */
public class FaInvenotryBarUpgradePlugin extends AbstractFormPlugin  {

    private static final Log logger = LogFactory.getLog(FaInvenotryBarUpgradePlugin.class);

    private static final String FAST_MODE = "fastmode";
    private static final String ORG = "org";
    private static final String REAL_CARD = "realcard";
    private static final String TYPE = "type";
    private static final String UPDATE_BTN = "updatebtn";
    private static final String OLD_UPDATE_BTN = "oldupdatebtn";
    private static final String CONFIRM_CALL_BACK_ID = "confirmCallBack";
    /**
     * Number of cards collected before upgradeBatch runs; it also bounds the ids allocated and the
     * rows sent in each SQL batch.
     */
    private static final int BATCH_NUM = 1000;
    private static final DBRoute DB_ROUTE = new DBRoute("fa");
    /**
     * Parameters are new barcode then master id; matching on fmasterid updates every row that
     * shares that master id.
     */
    private static final String UPDATE_BARCODE = "update t_fa_card_real set fbarcode = ? where fmasterid = ?;";
    /**
     * Six parameters in the order built in upgradeBatch: log id, record id, sequence, card master
     * id, old barcode, new barcode.
     */
    private static final String INSERT_GRADE_LOG_ENTRY = "insert into t_fa_barcode_upgrade_rec(fid, fentryid, fseq, frealcardid, foldbarcode, fnewbarcode) values (?, ?, ?, ?, ?, ?);";
    /**
     * Status C marks a failed run; the log starts as A when created and gets B on success.
     */
    private static final String UPDATE_LOG_ERR_STATUS = "update t_fa_barcode_upgrade_log set fstatus = 'C', fenddate = ?, ferrmsg_tag = ? where fid = ?;";
    private static final String UPDATE_LOG_SUCCESS_STATUS = "update t_fa_barcode_upgrade_log set fstatus = 'B', fenddate = ? where fid = ?;";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons route to click; the F7 listener restricts what the card picker offers.
        this.addClickListeners(UPDATE_BTN, OLD_UPDATE_BTN);
        ((BasedataEdit) this.getControl(REAL_CARD)).addBeforeF7SelectListener(this::realCardF7Filter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (FAST_MODE.equals(propName)) {
            boolean fastMode = (Boolean) this.getModel().getValue(FAST_MODE);
            if (fastMode) {
                // Shown only when the option is switched on, because fast mode generates every
                // barcode from a single template card, so a rule that reads business fields would
                // give the same field values for all cards.
                this.getView().showMessage(ResManager.loadKDString("开启高性能模式后，只会有一个编码规则生效，请不要在编码规则中取业务字段。", "FaInvenotryBarUpgradePlugin_0", "fi-fa-formplugin", new Object[0]),
                        ResManager.loadKDString("如果选择了组织，请保证组织内只有一个可用的条形码编码规则。\r\n如果未选择组织，请保证全集团只有一个可用的条形码编码规则。", "FaInvenotryBarUpgradePlugin_1", "fi-fa-formplugin", new Object[0]), MessageTypes.Default);
            }
        } else if (ORG.equals(propName)) {
            // The card picker is filtered by org, so cards chosen earlier may belong to a
            // different org; clearing them keeps the selection consistent with the filter.
            this.getModel().setValue(REAL_CARD, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (UPDATE_BTN.equals(key)) {
            boolean fastMode = (Boolean) this.getModel().getValue(FAST_MODE);
            String msg;
            if (fastMode) {
                msg = ResManager.loadKDString("您已开启高性能模式，请确保有可用的编码规则。", "FaInvenotryBarUpgradePlugin_2", "fi-fa-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("您未开启高性能模式，升级过程可能较慢，是否继续？", "FaInvenotryBarUpgradePlugin_3", "fi-fa-formplugin", new Object[0]);
            }
            // The upgrade does not start here; it starts in confirmCallBack once the dialog
            // returns with CONFIRM_CALL_BACK_ID.
            this.getView().showConfirm(msg,
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_CALL_BACK_ID, this));
        } else if (OLD_UPDATE_BTN.equals(key)) {
            // The old path runs immediately with no confirmation; with no org, qorg stays null.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            QFilter qorg = null;
            if (org != null) {
                qorg = new QFilter("assetunit", "=", org.getPkValue());
            }
            oldUpgradeAndExecuteSql(qorg);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only a Yes result starts the run; any other result leaves the data untouched.
        if (CONFIRM_CALL_BACK_ID.equals(callBackId) && MessageBoxResult.Yes == evt.getResult()) {
            QFilter filter = null;
            MulBasedataDynamicObjectCollection realCards = (MulBasedataDynamicObjectCollection) this.getModel().getValue(REAL_CARD);
            // Selected cards take priority: when any are chosen, the org is ignored and only those
            // card ids are upgraded.
            if (realCards != null && !realCards.isEmpty()) {
                // fbasedataid_id is read from each multi-basedata entry as the id of the
                // referenced card.
                Object[] realCardIds = realCards.stream().map(v -> v.getLong("fbasedataid_id")).toArray();
                filter = new QFilter("id", "in", realCardIds);
            } else {
                DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
                if (org != null) {
                    Object orgId = org.getPkValue();
                    if (orgId != null) {
                        filter = new QFilter("assetunit", "=", orgId);
                    }
                }
            }
            // A null filter means upgrade adds no card or org restriction.
            this.upgradeAndExecuteSql(filter);
        }
    }

    private void upgradeAndExecuteSql(QFilter filter) {
        // The log is created first so its id can go into every record row and its status can be
        // set on either outcome.
        long logId = createNewUpgradeLog();
        logger.info("创建条形码升级日志成功，返回日志id：{}", logId);
        try {
            this.upgrade(filter, logId);
            logger.info("条形码升级程序执行完毕");
        } catch (Exception e) {
            logger.error("条形码升级程序发生异常", e);
            // The stack trace goes into ferrmsg_tag of the log row.
            String stackTrace = Fa.fetchStackTrace(e);
            Object[] param = new Object[]{new Date(), stackTrace, logId};
            // requiresNew commits the C status on its own, so it is kept while the original
            // exception is rethrown below.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    DB.execute(DB_ROUTE, UPDATE_LOG_ERR_STATUS, param);
                } catch (Exception e1) {
                    h.markRollback();
                    throw e1;
                }
            }
            // Rethrowing skips the success update and notification that follow.
            throw e;
        }
        Object[] param = new Object[]{new Date(), logId};
        // Reached only when upgrade returned normally; the B status and end date commit in a
        // separate transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(DB_ROUTE, UPDATE_LOG_SUCCESS_STATUS, param);
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        logger.info(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_10", "fi-fa-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_4", "fi-fa-formplugin", new Object[0]));
    }

    private long createNewUpgradeLog() {
        DynamicObject upgradeLog = BusinessDataServiceHelper.newDynamicObject("fa_barcode_upgarde_log");
        upgradeLog.set("startdate", new Date());
        upgradeLog.set("operator_id", RequestContext.get().getCurrUserId());
        // A is the initial status; the later SQL updates move it to B or C.
        upgradeLog.set("status", "A");
        upgradeLog.set("traceid", TraceIdUtil.getCurrentTraceIdString());

        // Stays 0 in the stored parameters when no org is selected.
        long orgId = 0L;
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            orgId = org.getLong("id");
        }

        List<Long> realCardIdList = new ArrayList<>(0);
        MulBasedataDynamicObjectCollection realCards = (MulBasedataDynamicObjectCollection) this.getModel().getValue(REAL_CARD);
        if (realCards != null && !realCards.isEmpty()) {
            realCardIdList = realCards.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
        }

        String type = (String) this.getModel().getValue(TYPE);
        boolean fastMode = (Boolean) this.getModel().getValue(FAST_MODE);
        // The run's settings are serialized to JSON and stored with the log, so each run records
        // what it was asked to do.
        UpgradeParam upgradeParam = new UpgradeParam(orgId, realCardIdList, type, fastMode);
        String upgradeParamJson = SerializationUtils.toJsonString(upgradeParam);
        upgradeLog.set("upgradeparam_tag", upgradeParamJson);
        // 在独立事务中保存升级日志
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{upgradeLog});
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
        // The id is read after save, which fills it in.
        return upgradeLog.getLong("id");
    }

    private void upgrade(QFilter filter, long logId) {
        List<QFilter> filterList = new ArrayList<>(3);
        // Backup cards and cards whose business status is DELETE are never upgraded.
        filterList.add(new QFilter("isbak", "=", Boolean.FALSE));
        filterList.add(new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name()));
        if (filter != null) {
            filterList.add(filter);
        }
        // Only master id and current barcode are queried; full cards are loaded later, and only in
        // non-fast mode.
        String selectFields = Fa.comma("masterid", "barcode");
        // try-with-resources closes the DataSet even when a batch throws.
        try (DataSet realCardDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "fa_card_real", selectFields, filterList.toArray(new QFilter[0]), null)) {

            Map<Long, String> batchCardMap = new HashMap<>(BATCH_NUM);
            DynamicObject realCardTemplate = null;

            String type = (String) this.getModel().getValue(TYPE);
            // The sequence runs across batches, so record rows are numbered continuously for the
            // whole run.
            int logEntrySeq = 1;
            for (Row row : realCardDataSet) {
                String barCode = row.getString("barcode");
                // Type A regenerates only cards with an empty or null barcode; any other type
                // regenerates every matched card.
                if ("A".equals(type) && StringUtils.isNotEmpty(barCode)) {
                    continue;
                }
                Long masterId = row.getLong("masterid");
                // Keyed by master id, so a repeated master id overwrites the earlier entry and the
                // card is processed once.
                batchCardMap.put(masterId, barCode);
                if (realCardTemplate == null) {
                    // The first kept card becomes the template; in fast mode its data, including
                    // assetunit, drives code generation for every batch.
                    realCardTemplate = BusinessDataServiceHelper.loadSingleFromCache(masterId, "fa_card_real");
                    // 只启用条形码编码规则
                    realCardTemplate.set("billnocoderule", "0");
                    realCardTemplate.set("numberrule", "0");
                    realCardTemplate.set("barcoderule", "1");
                }

                // Example: 2500 kept cards give batches of 1000 and 1000 here, with sequences
                // starting at 1 and 1001, then 500 at the end starting at 2001.
                if (batchCardMap.size() >= BATCH_NUM) {
                    this.upgradeBatch(batchCardMap, realCardTemplate, logId, logEntrySeq);
                    logEntrySeq += batchCardMap.size();
                    batchCardMap.clear();
                }
            }
            // Sends the remainder; if no row was kept, upgradeBatch is never called and the
            // template stays null.
            if (!batchCardMap.isEmpty()) {
                this.upgradeBatch(batchCardMap, realCardTemplate, logId, logEntrySeq);
            }
        }
    }

    // 高性能模式下 realCardTemplate 不能为空
    private void upgradeBatch(Map<Long, String> batchCardMap, DynamicObject realCardTemplate, long logId, int logEntrySeq) {
        // Fast mode is read from the form again, so it matches the mode that was chosen when the
        // run started.
        boolean fastMode = (Boolean) this.getModel().getValue(FAST_MODE);
        String[] batchBarCode4FastMode = null;
        Map<Object, DynamicObject> realCardMap = null;

        if (fastMode) {
            if (realCardTemplate == null) {
                throw new KDBizException(ResManager.loadKDString("用来批量取编码的卡片为null。", "FaInvenotryBarUpgradePlugin_5", "fi-fa-formplugin", new Object[0]));
            }
            long assetUnitId = realCardTemplate.getLong(Fa.id("assetunit"));
            // One service call returns batchCardMap.size() codes, using the template's assetunit
            // id as the org string.
            batchBarCode4FastMode = CodeRuleServiceHelper.getBatchNumber("fa_card_real", realCardTemplate, String.valueOf(assetUnitId), batchCardMap.size());
            // Throwing aborts the run; the exception reaches upgradeAndExecuteSql, which marks the
            // log C.
            if (batchBarCode4FastMode == null || batchBarCode4FastMode.length == 0) {
                throw new KDBizException(ResManager.loadKDString("未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", "FaInvenotryBarUpgradePlugin_6", "fi-fa-formplugin", new Object[0]));
            }
        } else {
            // Non-fast mode loads full cards keyed by the map's master ids and indexes them by
            // primary key for lookup below.
            DynamicObject[] realCardArr = BusinessDataServiceHelper.load(batchCardMap.keySet().toArray(), EntityMetadataCache.getDataEntityType("fa_card_real"));
            realCardMap = Arrays.stream(realCardArr).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        }

        List<Object[]> updateBarcodeParamList = new ArrayList<>(batchCardMap.size());
        List<Object[]> insertLogEntryParamList = new ArrayList<>(batchCardMap.size());
        // One record id is allocated per card up front; a card skipped below leaves its id unused.
        long[] logEntryIds = DBServiceHelper.genLongIds("t_fa_barcode_upgrade_rec", batchCardMap.size());
        int logEntryIdIdx = 0;
        int index4FastMode = 0;
        for (Map.Entry<Long, String> entry : batchCardMap.entrySet()) {
            Long masterId = entry.getKey();
            String oldBarcode = entry.getValue();
            String newBarCode;
            if (fastMode && batchBarCode4FastMode != null) {
                // Each card takes the next generated code in map iteration order.
                newBarCode = batchBarCode4FastMode[index4FastMode++];
            } else {
                DynamicObject realCard = null;
                if (realCardMap != null) {
                    realCard = realCardMap.get(masterId);
                }
                // A card that is not found in the loaded map gets no new barcode and no record
                // row.
                if (realCard == null) {
                    continue;
                }
                // The same rule flags as the template are set on each loaded card before asking
                // for its number.
                realCard.set("billnocoderule", "0");
                realCard.set("numberrule", "0");
                realCard.set("barcoderule", "1");
                long assetUnitId = realCard.getLong(Fa.id("assetunit"));
                // One service call per card, which is why the non-fast path is slower.
                newBarCode = CodeRuleServiceHelper.getNumber("fa_card_real", realCard, String.valueOf(assetUnitId));
                if (StringUtils.isEmpty(newBarCode)) {
                    throw new KDBizException(ResManager.loadKDString("未从编码规则服务取到对应的条形码，请确认是否存在可用的编码规则。", "FaInvenotryBarUpgradePlugin_6", "fi-fa-formplugin", new Object[0]));
                }
            }
            updateBarcodeParamList.add(new Object[]{newBarCode, masterId});
            // Example: in the batch starting at sequence 1001, the first card is recorded as 1001,
            // the next as 1002, and so on.
            insertLogEntryParamList.add(new Object[]{logId, logEntryIds[logEntryIdIdx++], logEntrySeq++, masterId, oldBarcode, newBarCode});
        }

        // The barcode updates and the record rows of a batch commit or roll back together.
        try (TXHandle h = TX.required()) {
            try {
                if (updateBarcodeParamList.size() > 0) {
                    DB.executeBatch(DB_ROUTE, UPDATE_BARCODE, updateBarcodeParamList);
                }
                if (insertLogEntryParamList.size() > 0) {
                    DB.executeBatch(DB_ROUTE, INSERT_GRADE_LOG_ENTRY, insertLogEntryParamList);
                }
            } catch (Throwable e) {
                h.markRollback();
                // The error is logged and rethrown, so the run stops and the caller marks the log
                // C.
                logger.info(ResManager.loadKDString("升级实物卡片条形码数据错误，错误信息：%1$s。", "FaInvenotryBarUpgradePlugin_9", "fi-fa-formplugin", new Object[0]), e.getMessage());
                throw e;
            }
        }
    }

    private void realCardF7Filter(BeforeF7SelectEvent evt) {
        // Backup cards never appear in the picker; with an org selected, only cards whose
        // assetunit is that org are offered.
        evt.addCustomQFilter(new QFilter("isbak", "=", Boolean.FALSE));
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            long orgId = org.getLong("id");
            evt.addCustomQFilter(new QFilter("assetunit", "=", orgId));
        }
    }

    private void oldUpgradeAndExecuteSql(QFilter qorg) {
        DBRoute dbRoute = new DBRoute("fa");
        // Loads id, BarCode and org for the cards matched by qorg; this path applies no isbak or
        // bizstatus filter and writes no log.
        DynamicObject[] realCards = BusinessDataServiceHelper.load("fa_card_real", "id,BarCode,org", new QFilter[]{qorg});

        // JBarcode is used only to compute the EAN-13 check digit.
        JBarcode jBarcode = new JBarcode(EAN13Encoder.getInstance(), WidthCodedPainter.getInstance(), EAN13TextPainter.getInstance());
        List<Object[]> paramsList = new ArrayList<>(realCards.length);
        // This path updates by fid, not by master id.
        String sql = "update T_FA_CARD_REAL set FBarCode = ? where fid = ?";
        String barCode;
        try {
            for (DynamicObject realCard : realCards) {
                SqlParameter[] params = new SqlParameter[2];
                barCode = realCard.getString("BarCode");
                // A 13-character barcode is regenerated only if it contains a hyphen; otherwise it
                // is left as is.
                if (barCode.length() == 13) {
                    if (barCode.indexOf("-") > -1) {
                        barCode = this.getBarCode(realCard);
                        params[0] = new SqlParameter("FBarCode", Types.NVARCHAR, barCode);
                        params[1] = new SqlParameter("fid", Types.BIGINT, realCard.getLong("id"));
                        paramsList.add(params);
                    }
                } else if (barCode.length() == 12) {
                    String check = jBarcode.calcCheckSum(barCode);
                    barCode = barCode + check;
                    params[0] = new SqlParameter("FBarCode", Types.NVARCHAR, barCode);
                    params[1] = new SqlParameter("fid", Types.BIGINT, realCard.getLong("id"));
                    paramsList.add(params);
                } else if (barCode.length() == 0) {
                    barCode = this.getBarCode(realCard);
                    if (barCode == null) {
                        continue;
                    }
                    params[0] = new SqlParameter("FBarCode", Types.NVARCHAR, barCode);
                    params[1] = new SqlParameter("fid", Types.BIGINT, realCard.getLong("id"));
                    paramsList.add(params);
                } else {
                    // Barcodes of any other length are only logged and left unchanged.
                    logger.info(ResManager.loadKDString("条形码的长度为0 13 12 以外的情况：%1$s。", "FaInvenotryBarUpgradePlugin_8", "fi-fa-formplugin", new Object[0]), barCode);
                }
            }
        } catch (Throwable e) {
            // Any failure while computing codes shows an error and returns before any database
            // update.
            String err = String.format(ResManager.loadKDString("升级实物卡片条形码失败：%s。", "FaInvenotryBarUpgradePlugin_7", "fi-fa-formplugin", new Object[0]), e.getMessage());
            logger.info(err);
            this.getView().showErrorNotification(err);
            return;
        }

        // All collected updates are sent as one batch in one transaction.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                if (paramsList.size() > 0) {
                    DB.executeBatch(dbRoute, sql, paramsList);
                }
            } catch (Throwable e) {
                h.markRollback();
                // The error is logged and not rethrown, so execution continues to the completion
                // message below.
                logger.info(ResManager.loadKDString("升级实物卡片条形码数据错误，错误信息：%1$s。", "FaInvenotryBarUpgradePlugin_9", "fi-fa-formplugin", new Object[0]), e.getMessage());
            }
        }
        logger.info(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_10", "fi-fa-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("升级实物卡片条形码数据完成。", "FaInvenotryBarUpgradePlugin_4", "fi-fa-formplugin", new Object[0]));

    }

    private String getBarCode(DynamicObject realCard) {
        // The card was loaded with only id, BarCode and org, so the three rule flags are
        // registered on its type before they can be set.
        realCard.getDynamicObjectType().registerProperty("billnocoderule", String.class, "0", false);
        realCard.getDynamicObjectType().registerProperty("numberrule", String.class, "0", false);
        realCard.getDynamicObjectType().registerProperty("barcoderule", String.class, "1", false);
        realCard.set("billnocoderule", "0");
        realCard.set("numberrule", "0");
        realCard.set("barcoderule", "1");

        // With no org there is no org id for the code rule, so null is returned and the
        // empty-barcode branch skips the card.
        DynamicObject org = realCard.getDynamicObject("org");
        if (org == null) {
            logger.info(realCard.getPkValue() + ResManager.loadKDString("组织为空", "FaInvenotryBarUpgradePlugin_11", "fi-fa-formplugin", new Object[0]));
            return null;
        } else {
            // The org primary key is turned into a string by concatenation, as the code-rule call
            // expects.
            String orgId = "" + org.getPkValue();
            return kd.bos.servicehelper.CodeRuleServiceHelper.getNumber("fa_card_real", realCard, orgId);
        }
    }
}
