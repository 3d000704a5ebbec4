// Stand-in for the host platform: builds DataSets from SQL over the host's H2 database
// (QueryServiceHelper.queryDataSet and DB.queryDataSet come here) and from ORM inputs.
package kd.host.algo;

import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.input.OrmInput;
import kd.host.Host;
import kd.host.orm.Orm;
import kd.host.orm.SqlQuery;

public final class DataSets {

    private DataSets() {
    }

    /**
     * A DataSet over the rows of a SELECT (a trailing semicolon is dropped, as the set wraps it in further SQL).
     * Field names are the statement's column labels; a label that H2 upper-cased (an unquoted name) is given
     * in lower case.
     */
    public static DataSet fromSql(String sql, List<Object> params) {
        String select = sql.trim();
        while (select.endsWith(";")) {
            select = select.substring(0, select.length() - 1).trim();
        }
        List<String> names = new ArrayList<>();
        List<String> quoted = new ArrayList<>();
        try (PreparedStatement ps = Host.connection().prepareStatement(select)) {
            ResultSetMetaData md = ps.getMetaData();
            if (md == null) {
                throw new IllegalArgumentException("Not a query: " + sql);
            }
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String label = md.getColumnLabel(i);
                String name = label.equals(label.toUpperCase(Locale.ROOT)) ? label.toLowerCase(Locale.ROOT) : label;
                names.add(name);
                quoted.add(Expr.quote(name));
            }
        } catch (SQLException e) {
            throw new IllegalArgumentException("Invalid query: " + e.getMessage() + "\nSQL: " + sql, e);
        }
        String wrapped = "SELECT * FROM (" + select + ") AS t(" + String.join(", ", quoted) + ")";
        return new SqlDataSet(wrapped, params == null ? Collections.emptyList() : params, names);
    }

    /**
     * A DataSet over an entity query: fields named by the query's aliases; boolean fields (stored as '0'/'1')
     * are read as Boolean values.
     */
    public static DataSet fromQuery(SqlQuery query) {
        List<String> quoted = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < query.aliases.size(); i++) {
            String name = Expr.quote(query.aliases.get(i));
            quoted.add(name);
            if ("boolean".equals(query.types.get(i))) {
                columns.add("CASE WHEN t." + name + " IS NULL THEN NULL WHEN t." + name + " = '1' THEN TRUE ELSE FALSE END AS "
                        + name);
            } else {
                columns.add("t." + name);
            }
        }
        String wrapped = "SELECT " + String.join(", ", columns) + " FROM (" + query.sql + ") AS t("
                + String.join(", ", quoted) + ")";
        return new SqlDataSet(wrapped, query.params, query.aliases);
    }

    /** The rows an ORM input selects, as an entity query gives them. */
    static DataSet fromOrm(OrmInput input) {
        return fromQuery(Orm.selectSql(input.getEntityName(), input.getSelectFields(), input.getFilters(), null));
    }

}
