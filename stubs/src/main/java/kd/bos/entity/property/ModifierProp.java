/* Stand-in for the host platform: the modifier field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class ModifierProp extends UserProp {
    public ModifierProp(Meta.Field field) {
        super(field);
    }
}
