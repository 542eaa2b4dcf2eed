/* Stand-in for the host platform: the source fields a conversion reads are known. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> fields;

    public AfterBuildQueryParemeterEventArgs(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getFields() {
        return fields;
    }
}
