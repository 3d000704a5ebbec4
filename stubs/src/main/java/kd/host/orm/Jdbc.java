// Stand-in for the host platform: runs SQL with parameters on the current thread's connection.
package kd.host.orm;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.host.Host;

public final class Jdbc {
    private Jdbc() {
    }

    /** a parameter value as JDBC takes it: dates as timestamps, booleans as '1'/'0', objects as their ids */
    public static Object jdbcValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    public static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = jdbcValue(params.get(i));
            if (value instanceof BigDecimal) {
                statement.setBigDecimal(i + 1, (BigDecimal) value);
            } else {
                statement.setObject(i + 1, value);
            }
        }
    }

    public static int update(String sql, List<Object> params) {
        try (PreparedStatement statement = Host.connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " " + params + " : " + e.getMessage(), e);
        }
    }

    /** the rows of a query as maps keyed by the lower-case column labels */
    public static List<Map<String, Object>> rows(String sql, List<Object> params) {
        try (PreparedStatement statement = Host.connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int count = rs.getMetaData().getColumnCount();
                List<String> labels = new ArrayList<>();
                for (int i = 1; i <= count; i++) {
                    labels.add(rs.getMetaData().getColumnLabel(i).toLowerCase());
                }
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= count; i++) {
                        Object value = rs.getObject(i);
                        if (value instanceof Clob) {
                            value = rs.getString(i);
                        }
                        row.put(labels.get(i - 1), value);
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " " + params + " : " + e.getMessage(), e);
        }
    }

    /** the values of the first column of a query */
    public static List<Object> column(String sql, List<Object> params) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> row : rows(sql, params)) {
            values.add(row.values().iterator().next());
        }
        return values;
    }
}
