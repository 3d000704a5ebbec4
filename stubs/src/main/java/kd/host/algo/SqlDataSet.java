// Stand-in for the host platform: a DataSet that is a SELECT over the host's H2 database. Its columns are
// named exactly as its fields (quoted); every operation wraps it as a sub-select and H2 evaluates the whole
// statement when the rows are first read.
package kd.host.algo;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.host.Host;
import kd.host.orm.Jdbc;

final class SqlDataSet implements DataSet {
    private final String sql;
    private final List<Object> params;
    private final List<String> names;
    private final RowMeta rowMeta;
    private final SqlRow.Index index;
    private List<Object[]> rows;
    private int position;
    private boolean closed;

    /** A set whose SQL already names its columns exactly as the given fields; the SQL is checked by H2. */
    SqlDataSet(String sql, List<Object> params, List<String> names) {
        Set<String> seen = new HashSet<>();
        for (String name : names) {
            if (!seen.add(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Field '" + name + "' appears twice in " + names);
            }
        }
        this.sql = sql;
        this.params = Collections.unmodifiableList(new ArrayList<>(params));
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        this.rowMeta = new RowMeta(this.names);
        this.index = new SqlRow.Index(this.names);
        check(sql);
    }

    String sql() {
        return sql;
    }

    List<Object> params() {
        return params;
    }

    List<String> names() {
        return names;
    }

    static SqlDataSet of(DataSet dataSet) {
        if (dataSet instanceof SqlDataSet) {
            return (SqlDataSet) dataSet;
        }
        throw new IllegalArgumentException("Not a DataSet of this host: " + dataSet);
    }

    // ------------------------------------------------------------------ reading

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean isEmpty() {
        load();
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        load();
        return position < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("No more rows in the DataSet");
        }
        return new SqlRow(index, rows.get(position++));
    }

    @Override
    public void close() {
        closed = true;
        rows = null;
    }

    private void load() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        if (rows != null) {
            return;
        }
        List<Object[]> result = new ArrayList<>();
        Connection connection = Host.connection();
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            Jdbc.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int count = names.size();
                while (rs.next()) {
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = normalize(rs.getObject(i + 1));
                    }
                    result.add(values);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("DataSet query failed: " + e.getMessage() + "\nSQL: " + sql, e);
        }
        rows = result;
        position = 0;
    }

    private static Object normalize(Object v) throws SQLException {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof java.sql.Time) {
            return new Date(((java.sql.Time) v).getTime());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) v).toInstant());
        }
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            v = clob.getSubString(1, (int) clob.length());
        }
        if (v instanceof String && ((String) v).isBlank()) {
            // the ORM stores an empty text as ' '; a row reads it back empty, as a loaded object does
            return "";
        }
        return v;
    }

    /** Lets H2 parse the statement now, so that a wrong field or expression fails at the operation. */
    private static void check(String sql) {
        try (PreparedStatement ignored = Host.connection().prepareStatement(sql)) {
            // parsed and resolved
        } catch (SQLException e) {
            throw new IllegalArgumentException("Invalid DataSet operation: " + e.getMessage() + "\nSQL: " + sql, e);
        }
    }

    // ------------------------------------------------------------------ operations

    Scope scope(String alias) {
        return Scope.of(names, alias);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new SqlGroupby(this, groupFields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType joinType) {
        return new SqlJoin(this, of(other), joinType);
    }

    @Override
    public JoinDataSet fullJoin(DataSet other) {
        return new SqlJoin(this, of(other), JoinType.FULL);
    }

    @Override
    public DataSet union(DataSet other) {
        SqlDataSet o = of(other);
        if (o.names.size() != names.size()) {
            throw new IllegalArgumentException("Union needs the same number of fields: " + names + " and " + o.names);
        }
        List<Object> p = new ArrayList<>(params);
        p.addAll(o.params);
        String union = "SELECT * FROM (" + sql + ") t1 UNION ALL SELECT * FROM (" + o.sql + ") t2";
        return new SqlDataSet(union, p, names);
    }

    @Override
    public DataSet distinct() {
        return new SqlDataSet("SELECT DISTINCT * FROM (" + sql + ") t", params, names);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Scope scope = scope("t");
        List<String> items = new ArrayList<>();
        for (String field : fields) {
            String[] parts = Expr.splitOrder(field);
            items.add(Expr.toSql(parts[0], scope) + (parts[1].isEmpty() ? "" : " " + parts[1]));
        }
        String columns = columnList("t");
        return new SqlDataSet("SELECT " + columns + " FROM (" + sql + ") t ORDER BY " + String.join(", ", items),
                params, names);
    }

    @Override
    public DataSet select(String... fields) {
        Scope scope = scope("t");
        List<String> items = new ArrayList<>();
        List<String> outNames = new ArrayList<>();
        for (String field : fields) {
            String[] parts = Expr.splitAlias(field);
            String name = Expr.outputName(parts[0], parts[1], scope);
            items.add(Expr.toSql(parts[0], scope) + " AS " + Expr.quote(name));
            outNames.add(name);
        }
        return new SqlDataSet("SELECT " + String.join(", ", items) + " FROM (" + sql + ") t", params, outNames);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Scope scope = scope("t");
        List<String> outNames = new ArrayList<>(names);
        outNames.add(alias);
        String select = "SELECT " + columnList("t") + ", " + Expr.toSql(expression, scope) + " AS " + Expr.quote(alias)
                + " FROM (" + sql + ") t";
        return new SqlDataSet(select, params, outNames);
    }

    private String columnList(String alias) {
        List<String> columns = new ArrayList<>();
        for (String name : names) {
            columns.add(alias + "." + Expr.quote(name));
        }
        return String.join(", ", columns);
    }

    @Override
    public String toString() {
        return "DataSet" + names;
    }
}
