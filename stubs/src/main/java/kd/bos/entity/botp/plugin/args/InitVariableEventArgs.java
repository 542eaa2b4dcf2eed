/* Stand-in for the host platform: a conversion starts. */
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.AbstractConvertServiceArgs;

public class InitVariableEventArgs {
    private final AbstractConvertServiceArgs convertArgs;

    public InitVariableEventArgs(AbstractConvertServiceArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public AbstractConvertServiceArgs getConvertArgs() {
        return convertArgs;
    }
}
