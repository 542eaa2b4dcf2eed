/* Stand-in for the host platform: the creator field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class CreaterProp extends UserProp {
    public CreaterProp(Meta.Field field) {
        super(field);
    }
}
