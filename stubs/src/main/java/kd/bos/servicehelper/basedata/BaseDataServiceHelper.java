/* Stand-in for the host platform: which base data an org may use; the stand-in shares all base data with every org. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1 = 1");
    }
}
