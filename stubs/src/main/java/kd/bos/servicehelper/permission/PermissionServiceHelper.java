/* Stand-in for the host platform: permissions; the current user may use every organisation. */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    /**
     * All arguments are ignored here, while the platform's answer depends on the user.
     */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String viewType, String appId, String entityNum, String permItemId) {
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> r : Store.select("bos_org", "id", null, "id")) {
            ids.add((Long) r.get("id"));
        }
        return new HasPermOrgResult(ids);
    }
}
