/* Stand-in for the host platform: raw SQL on the stand-in's one database. */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.host.Store;

public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Store.query(sql, params));
    }

    /** Runs the statement once for each row of parameters (values, or SqlParameters). */
    public static int[] executeBatch(DBRoute route, String sql, java.util.List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            Object[] params = java.util.Arrays.copyOf(paramsList.get(i), paramsList.get(i).length, Object[].class);
            for (int j = 0; j < params.length; j++) {
                params[j] = params[j] instanceof SqlParameter ? ((SqlParameter) params[j]).getValue() : params[j];
            }
            counts[i] = Store.execute(sql.trim().replaceAll(";$", ""), params);
        }
        return counts;
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.execute(sql, params);
    }

    /** Runs the query and hands its rows to the handler. */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (java.sql.PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** Runs the statement; true when it ran. */
    public static boolean execute(DBRoute route, SqlBuilder sql) {
        Store.execute(sql.getSQL(), sql.getParams());
        return true;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }
}
