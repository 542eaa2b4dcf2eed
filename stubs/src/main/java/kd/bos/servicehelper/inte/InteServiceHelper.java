/* Stand-in for the host platform: a user's formats, from bos_user "dateformat" (yyyy-MM-dd when not set). */
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "dateformat", new QFilter[] { new QFilter("id", "=", userId) });
        return user == null || user.getString("dateformat") == null ? "yyyy-MM-dd" : user.getString("dateformat");
    }
}
