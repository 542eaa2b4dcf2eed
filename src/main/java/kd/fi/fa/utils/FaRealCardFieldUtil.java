package kd.fi.fa.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Fields of the real card (fa_card_real).
 */
public class FaRealCardFieldUtil {

    /** Whether a field of this key and property class may be used: not when the real card has one of both. */
    public boolean check(String key, String propertyClass) {
        IDataEntityProperty same = EntityMetadataCache.getDataEntityType("fa_card_real").getProperty(key);
        // Compares against Class.toString(), i.e. "class " plus the name, so propertyClass must be
        // given in that form.
        return same == null || !same.getClass().toString().equals(propertyClass);
    }
}
