/* Stand-in for the host platform: a measure unit field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class UnitProp extends BasedataProp {
    public UnitProp(Meta.Field field) {
        super(field);
    }
}
