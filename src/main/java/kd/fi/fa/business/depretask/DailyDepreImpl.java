package kd.fi.fa.business.depretask;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.util.ContextUtil;

/**
 * The depreciation of asset books: the work of the fadepreciate operation of fa_assetbook. Each
 * book gets a depreciation log (fa_disdepre_log) of its current period, first in status INIT, then
 * with the cards that need depreciation in it. A book that is not enabled fails the whole
 * operation, and every book's log with it; a card without a depreciation method fails its book.
 */
public class DailyDepreImpl extends AbstractOperationServicePlugIn {
    /** The threads that depreciate books at once. */
    public static int THREAD_SIZE = 4;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the exact string "true" counts; a missing option reads as false.
        boolean fromPage = "true".equals(getOption().getVariableValue("fromFaDepreEditPlugin", "false"));
        Map<Object, DynamicObject> logs = new HashMap<>();
        for (DynamicObject book : e.getDataEntities()) {
            DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_disdepre_log"));
            log.set("assetbook", book.getPkValue());
            log.set("period", book.getLong("curperiod_id"));
            log.set("ismanual", fromPage);
            log.set("fromentityname", fromPage ? "fa_new_depre" : "");
            log.set("isnew", true);
            log.set("creator", ContextUtil.getUserId());
            log.set("createtime", new Date());
            log.set("status", DepreStatusEnum2.INIT.getValue());
            // Each log is saved in status INIT on its own, before any book is checked.
            SaveServiceHelper.save(new DynamicObject[] { log });
            logs.put(book.getPkValue(), log);
        }
        // Every book is checked before any is depreciated. One book not in status C fails the logs
        // of all books.
        for (DynamicObject book : e.getDataEntities()) {
            if (!"C".equals(book.getString("status"))) {
                String message = String.format(ResManager.loadKDString("资产账簿“%s”未启用，不能计提折旧。",
                        "DailyDepreImpl_0", "fi-fa-business"), book.getString("name"));
                for (DynamicObject log : logs.values()) {
                    log.set("status", DepreStatusEnum2.FAI.getValue());
                    log.set("result", message);
                    log.set("finishtime", new Date());
                }
                // The failed logs are saved before the exception ends the operation.
                SaveServiceHelper.save(logs.values().toArray(new DynamicObject[0]));
                throw new KDBizException(message);
            }
        }
        for (DynamicObject book : e.getDataEntities()) {
            List<DynamicObject> cards = cardsToDepreciate(book);
            DynamicObject log = logs.get(book.getPkValue());
            // Both counts start at the number of cards. A failure sets depredcount to 0.
            log.set("allcount", cards.size());
            log.set("status", DepreStatusEnum2.SUC.getValue());
            log.set("depredcount", cards.size());
            log.set("result", "");
            for (DynamicObject card : cards) {
                // A depremethod of 0 means no method. The first such card fails the book, and
                // later cards are not looked at.
                if (card.getLong("depremethod") == 0L) {
                    log.set("status", DepreStatusEnum2.FAI.getValue());
                    log.set("depredcount", 0);
                    log.set("result", String.format(ResManager.loadKDString("卡片%s没有折旧方法。", "DailyDepreImpl_1",
                            "fi-fa-business"), card.getString("number")));
                    break;
                }
            }
            log.set("finishtime", new Date());
            SaveServiceHelper.save(new DynamicObject[] { log });
        }
    }

    /** The audited financial cards of the book that need depreciation in its current period. */
    static List<DynamicObject> cardsToDepreciate(DynamicObject book) {
        long period = book.getLong("curperiod_id");
        // For current period 10, a card qualifies when it started before 10, or in 10 if
        // isneeddepre is set. It must end after 10, with clearperiod 0 or 10.
        QFilter[] filters = { new QFilter("billstatus", "=", "C"), new QFilter("org", "=", book.getLong("org_id")),
                new QFilter("depreuse", "=", book.getLong("depreuse_id")), new QFilter("endperiod", ">", period),
                new QFilter("bizperiod", "<", period).or(new QFilter("bizperiod", "=", period).and("isneeddepre", "=", true)),
                new QFilter("clearperiod", "in", new Object[] { 0L, period }) };
        // Ordered by number, so the card named in a failure is the lowest-numbered one without a
        // method.
        return QueryServiceHelper.query("fa_card_fin", "id,number,realcard,depremethod", filters, "number");
    }
}
