package kd.fi.fa.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Which fields of an entity a field tree offers.
 */
public interface IColsSelectStrategy {
    /**
     * True when the field tree offers the property.
     */
    boolean isSelectable(IDataEntityProperty property);
}
