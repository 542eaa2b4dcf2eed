/* Stand-in for the host platform: what a conversion (push) works on. */
package kd.bos.entity.botp.runtime;

import java.util.List;

public abstract class AbstractConvertServiceArgs {
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final List<Object> sourceIds;

    protected AbstractConvertServiceArgs(String sourceEntityNumber, String targetEntityNumber, List<Object> sourceIds) {
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
        this.sourceIds = sourceIds;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public List<Object> getSourceIds() {
        return sourceIds;
    }
}
