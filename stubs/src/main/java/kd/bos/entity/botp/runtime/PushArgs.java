/* Stand-in for the host platform: a push of source bills to new target bills. */
package kd.bos.entity.botp.runtime;

import java.util.List;

public class PushArgs extends AbstractConvertServiceArgs {
    private Long defOrgId;

    public PushArgs(String sourceEntityNumber, String targetEntityNumber, List<Object> sourceIds) {
        super(sourceEntityNumber, targetEntityNumber, sourceIds);
    }

    /** The main org of the target bills. */
    public Long getDefOrgId() {
        return defOrgId;
    }

    public void setDefOrgId(Long defOrgId) {
        this.defOrgId = defOrgId;
    }
}
