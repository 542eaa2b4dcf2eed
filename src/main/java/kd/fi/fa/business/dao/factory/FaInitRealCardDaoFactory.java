package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.impl.FaBillDaoImpl;

/**
 * The DAO of real cards, those entered at initialisation among them.
 */
public class FaInitRealCardDaoFactory {

    public static IFaBillDao getInstance() {
        // Builds a new DAO on each call, the same as the bill factory with "fa_card_real".
        return new FaBillDaoImpl("fa_card_real");
    }
}
