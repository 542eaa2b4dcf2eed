/* Stand-in for the host platform: the type of base data, with its name and number fields. */
package kd.bos.entity;

import kd.bos.host.Meta;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(Meta meta) {
        super(meta);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }
}
