/* Stand-in for the host platform: a choice of a combo field. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final String value;

    public ComboItem(int seq, LocaleString caption, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
