/* Stand-in for the host platform: an amount field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class AmountProp extends DecimalProp {
    public AmountProp(Meta.Field field) {
        super(field);
    }
}
