package kd.fi.fa.business.strategy;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Offers the fields not in the set (exclude) or only those in it.
 */
public class FilterStrategy implements IColsSelectStrategy {
    private final Set<String> fields;
    private final boolean exclude;

    public FilterStrategy(Set<String> fields, boolean exclude) {
        this.fields = fields;
        this.exclude = exclude;
    }

    @Override
    public boolean isSelectable(IDataEntityProperty property) {
        // With exclude, every field but those in the set is offered; without it, only those in the
        // set are. For example, {billno} with exclude offers every field except billno.
        return fields.contains(property.getName()) != exclude;
    }
}
