/* Stand-in for the host platform: a text field with a value per language. */
package kd.bos.entity.property;

import kd.bos.host.Meta;

public class MuliLangTextProp extends FieldProp {
    public MuliLangTextProp(Meta.Field field) {
        super(field);
    }
}
