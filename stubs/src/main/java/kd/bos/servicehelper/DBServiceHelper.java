/* Stand-in for the host platform: ids for new rows of a table, from the stand-in's id sequence. */
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = kd.bos.host.Store.newId();
        }
        return ids;
    }
}
