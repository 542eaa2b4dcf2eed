/*
 * Loads the bills of one entity, fixed at construction, through the business data service: either
 * by filters or by primary key.
 */
package kd.fi.fa.business.dao.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.dao.IFaBillDao;

/**
 * The bills of an entity in the database.
 */
public class FaBillDaoImpl implements IFaBillDao {
    private final String entity;

    public FaBillDaoImpl(String entity) {
        this.entity = entity;
    }

    @Override
    public DynamicObject[] query(QFilter... filters) {
        // Selects only the id property of each bill the filters match.
        return BusinessDataServiceHelper.load(entity, "id", filters);
    }

    @Override
    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }
}
