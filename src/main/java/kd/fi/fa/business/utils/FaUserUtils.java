package kd.fi.fa.business.utils;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * The organisations of a user (bos_user).
 */
public class FaUserUtils {

    /** The department of the user's main post (the first post when none is main), or null. */
    public static DynamicObject getAdminOrgByUser(DynamicObject user) {
        // dpt tracks the best post so far; it ends null when the user has no posts.
        DynamicObject dpt = null;
        for (DynamicObject post : user.getDynamicObjectCollection("entryentity")) {
            // A part-time post is taken only while nothing is found yet, so the first post holds
            // until a main post replaces it.
            if (dpt == null || !post.getBoolean("ispartjob")) {
                dpt = post.getDynamicObject("dpt");
                if (!post.getBoolean("ispartjob")) {
                    // The first main post wins, and later posts are not looked at.
                    break;
                }
            }
        }
        return dpt;
    }

    /** The asset unit of the user: the nearest org with the asset duty ("09") above the department. */
    public static DynamicObject getAssetOrgByUser(DynamicObject user) {
        DynamicObject org = getAdminOrgByUser(user);
        // Climbs by parent until an org has the duty. It is null when no org up the chain has it,
        // or the user has no department.
        while (org != null && OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(org.getLong("id")), "09").isEmpty()) {
            org = org.getDynamicObject("parent");
        }
        return org;
    }
}
