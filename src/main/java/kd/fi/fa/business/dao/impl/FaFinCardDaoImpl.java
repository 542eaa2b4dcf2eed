/*
 * Copies the financial cards in force for a period: loads those of the given real cards and
 * depreuse, lets the handler change each one, then saves them all together.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fa.business.dao.IFaFinCardDao;

/**
 * Financial cards in the database.
 */
public class FaFinCardDaoImpl implements IFaFinCardDao {

    @Override
    public void copyFinCards(Long periodId, Long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler,
            String[] fields, Object options) {
        // A card is in force when bizperiod ≤ period < endperiod; for period 5, a card with
        // bizperiod 3 and endperiod 5 is left out.
        DynamicObject[] cards = BusinessDataServiceHelper.load("fa_card_fin", String.join(",", fields), new QFilter[] {
                new QFilter("realcard", "in", realCardIds), new QFilter("depreuse", "=", depreuseId),
                new QFilter("bizperiod", "<=", periodId), new QFilter("endperiod", ">", periodId) });
        for (DynamicObject card : cards) {
            handler.handle(card);
        }
        SaveServiceHelper.save(cards);
    }
}
