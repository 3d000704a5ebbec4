// Stand-in for the host platform: groupBy(...).sum(...).finish() as SELECT ... GROUP BY over the source set.
package kd.host.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;

final class SqlGroupby implements GroupbyDataSet {
    private final SqlDataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    SqlGroupby(SqlDataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"SUM", field});
        return this;
    }

    @Override
    public DataSet finish() {
        Scope scope = source.scope("t");
        List<String> items = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : groupFields) {
            String[] parts = Expr.splitAlias(field);
            String expr = Expr.toSql(parts[0], scope);
            String name = Expr.outputName(parts[0], parts[1], scope);
            groups.add(expr);
            items.add(expr + " AS " + Expr.quote(name));
            names.add(name);
        }
        for (String[] aggregate : aggregates) {
            String[] parts = Expr.splitAlias(aggregate[1]);
            String name = Expr.outputName(parts[0], parts[1], scope);
            items.add(aggregate[0] + "(" + Expr.toSql(parts[0], scope) + ") AS " + Expr.quote(name));
            names.add(name);
        }
        if (items.isEmpty()) {
            throw new IllegalStateException("groupBy without group fields or aggregates");
        }
        String sql = "SELECT " + String.join(", ", items) + " FROM (" + source.sql() + ") t"
                + (groups.isEmpty() ? "" : " GROUP BY " + String.join(", ", groups));
        return new SqlDataSet(sql, source.params(), names);
    }
}
