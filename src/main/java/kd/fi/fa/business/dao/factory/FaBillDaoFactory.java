package kd.fi.fa.business.dao.factory;

import kd.fi.fa.business.dao.IFaBillDao;
import kd.fi.fa.business.dao.impl.FaBillDaoImpl;

/**
 * The bill DAO of an entity.
 */
public class FaBillDaoFactory {

    public static IFaBillDao getInstance(String entity) {
        // Builds a new DAO on every call; it holds only the entity name.
        return new FaBillDaoImpl(entity);
    }
}
