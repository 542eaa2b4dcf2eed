/* Stand-in for the host platform's licence service: it grants no licence and always refuses. */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {
    public static LicenseCheckResult checkLicenseRight(Long userId, String appGroup, String entityNumber) {
        return new LicenseCheckResult(Boolean.FALSE, "No licence of " + appGroup + " for " + entityNumber
                + ": the licence service refused user " + userId + ".");
    }
}
