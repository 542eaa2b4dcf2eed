/* Stand-in for the host platform: a user field. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class UserProp extends BasedataProp {
    public UserProp(Meta.Field field) {
        super(field);
    }
}
