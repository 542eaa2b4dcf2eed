/* Stand-in for the host platform: an org field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class OrgProp extends BasedataProp {
    public OrgProp(Meta.Field field) {
        super(field);
    }
}
