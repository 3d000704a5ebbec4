// Stand-in for the host platform (kd.bos API): ids from the database sequence.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
