// Stand-in for the host platform (kd.bos API): runs SQL with parameters on the current thread's connection
// (the transaction's when one is open), and hands out ids from a sequence.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.host.Host;
import kd.host.algo.DataSets;
import kd.host.orm.Jdbc;

/**
 * Every method here ignores its route, algoKey and tableName, so all SQL runs on the one
 * connection Host supplies and every id comes from Host.newId, unlike the platform's DB, which
 * sends each route to its own database.
 */
public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params == null ? List.of() : Arrays.asList(params), handler);
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return run(sql, values(params), handler);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Jdbc.update(sql, params == null ? List.of() : Arrays.asList(params));
        return true;
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Jdbc.update(sql, values(params));
        return true;
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        return Jdbc.update(sql, values(params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DataSets.fromSql(sql, new ArrayList<>());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSets.fromSql(sql, params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params)));
    }

    public static long genLongId(String tableName) {
        return Host.newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Host.newId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Host.newId();
    }

    private static List<Object> values(SqlParameter[] params) {
        List<Object> values = new ArrayList<>();
        if (params != null) {
            for (SqlParameter param : params) {
                values.add(param.getValue());
            }
        }
        return values;
    }

    private static <T> T run(String sql, List<Object> params, ResultSetHandler<T> handler) {
        Connection connection = Host.connection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            Jdbc.bind(statement, params);
            try (ResultSet resultSet = statement.executeQuery()) {
                return handler.handle(resultSet);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
