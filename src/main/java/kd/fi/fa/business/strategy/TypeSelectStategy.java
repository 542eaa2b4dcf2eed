package kd.fi.fa.business.strategy;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IBasedataField;

/**
 * Offers the fields of the same kind and value type as a target field; for base data, of the same entity.
 */
public class TypeSelectStategy implements IColsSelectStrategy {
    private final IDataEntityProperty target;

    public TypeSelectStategy(IDataEntityProperty target) {
        this.target = target;
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        // The runtime class must be exactly the same, so a subclass does not match. Because the
        // classes are equal, the FieldProp cast of the property holds.
        if (property.getClass() != target.getClass() || target instanceof FieldProp
                && ((FieldProp) target).getPropertyType() != ((FieldProp) property).getPropertyType()) {
            return false;
        }
        // Base data fields match only when they refer to the entity with the same complex type
        // name.
        return !(target instanceof IBasedataField) || ((IBasedataField) target).getComplexType().getName()
                .equals(((IBasedataField) property).getComplexType().getName());
    }
}
