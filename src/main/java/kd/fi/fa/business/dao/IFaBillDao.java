package kd.fi.fa.business.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Reads the bills of one entity.
 */
public interface IFaBillDao {
    /** The bills all the filters select, whole. */
    DynamicObject[] query(QFilter... filters);

    /** The bill of this id, or null. */
    DynamicObject queryOne(Object pk);
}
