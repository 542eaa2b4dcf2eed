package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.enums.changemode.ChangeModeTypeEnum;

/**
 * Upgrades the report mediate data (fa_rpt_mediate) of a period: the rows of an org and depreuse
 * are made anew from its financial cards, an add row for each card that begins in the period and a
 * reduce row for each card cleared in it, their change mode left to be revised.
 */
public class FaRptMediateUpgradeUtil {

    /**
     * The check comes first, so an org without an enabled book of the depreuse loses no rows.
     */
    public static void upgradeDataByOrg(Long periodId, Long depreuseId, Long orgId) {
        if (FaBizUtils.getEnableAssetBooksByOrgsAndDepreuse(Collections.singletonList(orgId), depreuseId).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织%s没有该折旧用途已启用的资产账簿。",
                    "FaRptMediateUpgradeUtil_0", "fi-fa-business"), orgId));
        }
        QFilter org = new QFilter("org", "=", orgId);
        QFilter depreuse = new QFilter("depreuse", "=", depreuseId);
        // All of the period's rows for the org and depreuse are removed, then made again.
        DeleteServiceHelper.delete("fa_rpt_mediate", new QFilter[] { org, depreuse, new QFilter("period", "=", periodId) });
        List<DynamicObject> rows = new ArrayList<>();
        // Pairs of a card period field and a change type. A card that begins and is cleared in the
        // same period gets both an add row and a reduce row.
        for (String[] change : new String[][] { { "bizperiod", ChangeModeTypeEnum.ADD.getValue() },
                { "clearperiod", ChangeModeTypeEnum.REDUCE.getValue() } }) {
            for (DynamicObject card : QueryServiceHelper.query("fa_card_fin", "id,realcard",
                    new QFilter[] { org, depreuse, new QFilter(change[0], "=", periodId) })) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("fa_rpt_mediate"));
                row.set("org", orgId);
                row.set("depreuse", depreuseId);
                row.set("period", periodId);
                row.set("fincard", card.getPkValue());
                row.set("realcard", card.getLong("realcard"));
                row.set("changetype", change[1]);
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
