/* Stand-in for the host platform: the organisations a user may use. */
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {
    private final List<Long> orgIds;

    public HasPermOrgResult(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        // Always false in this stub, unlike the platform, where it is true for a user who may use
        // every org.
        return false;
    }

    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
