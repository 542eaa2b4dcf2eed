/* Stand-in for the host platform: the type of a data object, over the entity's metadata. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.host.Meta;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private final Meta meta;

    public DynamicObjectType(Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getName() {
        return meta.id;
    }

    /** The property of this key: an entry, or a field of the kind its type names. */
    public IDataEntityProperty getProperty(String key) {
        if (meta.entry(key) != null) {
            return new EntryProp(meta.entry(key));
        }
        Meta.Field f = meta.field(key);
        if (f == null) {
            return null;
        }
        switch (String.valueOf(f.type)) {
        case "basedata":
            return new BasedataProp(f);
        case "assistant":
            return new AssistantProp(f);
        case "decimal":
            return new DecimalProp(f);
        case "amount":
            return new AmountProp(f);
        case "combo":
            return new ComboProp(f);
        case "mulbasedata":
            return new kd.bos.entity.property.MulBasedataProp(f);
        case "multilangtext":
            return new kd.bos.entity.property.MuliLangTextProp(f);
        default:
            return f.isRef() ? refProp(f) : new FieldProp(f);
        }
    }

    /** A reference field, of the kind its entity makes it: org, user, unit, currency or other base data. */
    private IDataEntityProperty refProp(Meta.Field f) {
        switch (f.ref) {
        case "bos_org":
            return f.key.equals(meta.getString("mainOrg")) ? new kd.bos.entity.property.MainOrgProp(f) : new kd.bos.entity.property.OrgProp(f);
        case "bos_user":
            return "creator".equals(f.key) ? new kd.bos.entity.property.CreaterProp(f)
                    : "modifier".equals(f.key) ? new kd.bos.entity.property.ModifierProp(f) : new kd.bos.entity.property.UserProp(f);
        case "bd_measureunits":
            return new kd.bos.entity.property.UnitProp(f);
        case "bd_currency":
            return new kd.bos.entity.property.CurrencyProp(f);
        default:
            return new BasedataProp(f);
        }
    }

    /** Adds a property the metadata does not have (the stand-in's objects take any value). */
    public void registerProperty(String name, Class<?> type, Object defaultValue, boolean isDbIgnore) {
    }

    /** The property of this name here or in an entry, or null. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        for (Meta e : meta.entries.values()) {
            p = p != null ? p : new DynamicObjectType(e).findProperty(name);
        }
        return p;
    }

    /** The fields and entries of the entity itself. */
    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection all = new DataEntityPropertyCollection();
        for (String key : meta.fields.keySet()) {
            all.add(getProperty(key));
        }
        for (String key : meta.entries.keySet()) {
            all.add(getProperty(key));
        }
        return all;
    }

    /** The fields of the entity and of its entries, by key. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (String key : meta.fields.keySet()) {
            all.put(key, getProperty(key));
        }
        for (Meta e : meta.entries.values()) {
            all.putAll(new DynamicObjectType(e).getAllFields());
        }
        return all;
    }
}
