// Stand-in for the host platform: a SELECT built from an entity, a select string, filters and an order, with its
// parameters and the names (aliases) of its columns in order.
package kd.host.orm;

import java.util.ArrayList;
import java.util.List;

public class SqlQuery {
    public String sql;
    public List<Object> params = new ArrayList<>();
    public List<String> aliases = new ArrayList<>();
    /** the field type of each column (text, long, decimal, boolean, date, ...), as in the metadata */
    public List<String> types = new ArrayList<>();

    public SqlQuery() {
    }

    public SqlQuery(String sql, List<Object> params, List<String> aliases) {
        this.sql = sql;
        this.params = params;
        this.aliases = aliases;
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
