package kd.fi.fa.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.utils.FaUserUtils;

/**
 * The head of a bill about a user: the user's department.
 */
public class FaAddHeadPicture {

    /** The user's department (its main post's) under "dpt": its id, 0 when the user has none. */
    public static Map<String, Object> getDptNameByUserId(Long userId) {
        // Room for the single entry.
        Map<String, Object> result = new HashMap<>(2);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        DynamicObject dpt = user == null ? null : FaUserUtils.getAdminOrgByUser(user);
        // 0 stands for a missing user or a user with no department, so the value is never null.
        result.put("dpt", dpt == null ? 0L : dpt.getLong("id"));
        return result;
    }
}
