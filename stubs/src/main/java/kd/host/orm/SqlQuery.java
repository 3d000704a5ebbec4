// Stand-in for the host platform: a SELECT built from an entity, a select string, filters and an order, with its
// parameters and the names (aliases) of its columns in order.
package kd.host.orm;

import java.util.List;

public class SqlQuery {
    public String sql;
    public List<Object> params;
    public List<String> aliases;
    /** the field type of each column (text, long, decimal, boolean, date, ...), as in the metadata */
    public List<String> types;

    public SqlQuery(String sql, List<Object> params, List<String> aliases, List<String> types) {
        this.sql = sql;
        this.params = params;
        this.aliases = aliases;
        this.types = types;
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
