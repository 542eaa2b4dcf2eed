/* Stand-in for the host platform: a currency field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class CurrencyProp extends BasedataProp {
    public CurrencyProp(Meta.Field field) {
        super(field);
    }
}
