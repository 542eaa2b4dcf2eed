/*
 * Ends the initialisation of the asset books picked in the list, one book at a time. Each book
 * either fails with a message or is set to status C and saved by itself, and a BatchResult gathers
 * both so the caller can report counts with getMessage and failures with getDetailMessage.
 */
package kd.fi.fa.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.common.batch.BatchResult;

/**
 * The asset-book list.
 */
public class FaAssetBookListPlugin extends AbstractListPlugin {

    /**
     * Ends the initialisation of the books: a book still initialising whose org has no
     * unaudited initial financial card becomes enabled (status C).
     */
    public static BatchResult<DynamicObject, Void> closeInitAssetBook(Object[] pks) {
        // Ids that match no book load nothing, so they appear in neither count.
        BatchResult<DynamicObject, Void> result = new BatchResult<>();
        for (DynamicObject book : BusinessDataServiceHelper.load("fa_assetbook", "id,name,status,org",
                new QFilter[] { new QFilter("id", "in", pks) })) {
            // An already enabled book fails first, so its org's cards are never queried.
            if ("C".equals(book.getString("status"))) {
                result.fail(book, ResManager.loadKDString("资产账簿已结束初始化。", "FaAssetBookListPlugin_0", "fi-fa-formplugin"));
            } else if (QueryServiceHelper.exists("fa_initcard_fin", new QFilter[] { new QFilter("org", "=", book.getLong("org_id")),
                    new QFilter("billstatus", "!=", "C") })) {
                result.fail(book, ResManager.loadKDString("存在未审核的初始化财务卡片。", "FaAssetBookListPlugin_1", "fi-fa-formplugin"));
            } else {
                book.set("status", "C");
                SaveServiceHelper.save(new DynamicObject[] { book });
                result.success(book);
            }
        }
        // Each failed book is paired with its message.
        return result;
    }
}
