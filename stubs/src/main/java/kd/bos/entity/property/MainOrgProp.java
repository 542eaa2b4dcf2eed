/* Stand-in for the host platform: the main org field of an entity. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class MainOrgProp extends OrgProp {
    public MainOrgProp(Meta.Field field) {
        super(field);
    }
}
