// Stand-in for the host platform: join(...).on(...).select(...).finish() as a SQL join of the two sets' queries.
// H2 has no FULL JOIN, so a full join is the left join plus the right rows that match no left row.
package kd.host.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;

final class SqlJoin implements JoinDataSet {
    private final SqlDataSet left;
    private final SqlDataSet right;
    private final JoinType type;
    private final Scope leftScope;
    private final Scope rightScope;
    private final List<String> conditions = new ArrayList<>();
    private String firstLeftKey;
    private final List<String> items = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    SqlJoin(SqlDataSet left, SqlDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
        this.leftScope = left.scope("l");
        this.rightScope = right.scope("r");
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        String l = Expr.toSql(leftField, leftScope);
        String r = Expr.toSql(rightField, rightScope);
        if (firstLeftKey == null) {
            firstLeftKey = l;
        }
        conditions.add(l + " = " + r);
        return this;
    }

    @Override
    public JoinDataSet select(String[] fields) {
        Scope both = Scope.both(leftScope, rightScope);
        for (String field : fields) {
            add(field, both);
        }
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String field : leftFields) {
            add(field, leftScope);
        }
        for (String field : rightFields) {
            add(field, rightScope);
        }
        return this;
    }

    private void add(String field, Scope scope) {
        String[] parts = Expr.splitAlias(field);
        String name = Expr.outputName(parts[0], parts[1], scope);
        items.add(Expr.toSql(parts[0], scope) + " AS " + Expr.quote(name));
        names.add(name);
    }

    @Override
    public DataSet finish() {
        if (conditions.isEmpty()) {
            throw new IllegalStateException("join without on(...) condition");
        }
        if (items.isEmpty()) {
            select(left.names().toArray(new String[0]), right.names().toArray(new String[0]));
        }
        String select = "SELECT " + String.join(", ", items) + " FROM (" + left.sql() + ") l ";
        String on = " (" + right.sql() + ") r ON " + String.join(" AND ", conditions);
        List<Object> params = new ArrayList<>(left.params());
        params.addAll(right.params());
        String sql;
        switch (type) {
            case LEFT:
                sql = select + "LEFT JOIN" + on;
                break;
            case RIGHT:
                sql = select + "RIGHT JOIN" + on;
                break;
            case FULL:
                sql = select + "LEFT JOIN" + on + " UNION ALL " + select + "RIGHT JOIN" + on
                        + " WHERE " + firstLeftKey + " IS NULL";
                params.addAll(left.params());
                params.addAll(right.params());
                break;
            default:
                sql = select + "INNER JOIN" + on;
                break;
        }
        return new SqlDataSet(sql, params, names);
    }
}
