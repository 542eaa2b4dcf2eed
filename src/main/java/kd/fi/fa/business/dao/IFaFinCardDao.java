package kd.fi.fa.business.dao;

import kd.fi.fa.business.dao.impl.IBizSetCardDataHandler;

/**
 * Writes financial cards (fa_card_fin).
 */
public interface IFaFinCardDao {
    /**
     * Takes the financial cards in force in the period of the real cards and depreuse, lets the
     * handler set the fields, and saves them.
     */
    void copyFinCards(Long periodId, Long depreuseId, Object[] realCardIds, IBizSetCardDataHandler handler,
            String[] fields, Object options);
}
