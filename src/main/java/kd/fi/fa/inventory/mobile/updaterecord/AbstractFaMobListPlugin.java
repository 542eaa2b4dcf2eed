package kd.fi.fa.inventory.mobile.updaterecord;

import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * The base of the mobile inventory pages: the scheme they count (custom parameters schemeid and
 * schemename) is kept in the page cache, where the pages and the forms they open read it.
 */
public class AbstractFaMobListPlugin extends AbstractMobListPlugin {

    @Override
    public void initialize() {
        // The base initialisation runs first.
        super.initialize();
        for (String key : new String[] { "schemeid", "schemename" }) {
            Object value = this.getView().getFormShowParameter().getCustomParam(key);
            // A missing parameter leaves whatever the cache already holds for that key. Values are
            // stored as text.
            if (value != null) {
                this.getPageCache().put(key, value.toString());
            }
        }
    }
}
