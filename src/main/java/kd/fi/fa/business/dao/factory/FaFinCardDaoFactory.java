/*
 * Hands out one shared financial-card DAO, created once when the class loads.
 */
package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaFinCardDao;
import kd.fi.fa.business.dao.impl.FaFinCardDaoImpl;

/**
 * The financial-card DAO.
 */
public class FaFinCardDaoFactory {
    /**
     * Every caller receives this same instance.
     */
    private static final IFaFinCardDao INSTANCE = new FaFinCardDaoImpl();

    public static IFaFinCardDao getInstance() {
        return INSTANCE;
    }
}
