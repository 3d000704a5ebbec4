// Stand-in for the host platform (kd.bos API): a query condition (field, compare operator, value) joined with others
// by and/or; or an expression (QFilter.of). Turned into SQL by kd.host.orm.Orm.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** one and/or link to another filter */
    public static final class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR" */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    /** the expression of QFilter.of, with '?' for its parameters */
    private String expression;
    private Object[] expressionParams;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        // The operator is kept trimmed and lower-cased, so "IN" and " in " both match the checks
        // in toString.
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    private QFilter() {
    }

    /** a filter written as an expression over field keys, e.g. "(account != 0 and adjustclassify == ' ')" */
    public static QFilter of(String expression, Object... params) {
        QFilter filter = new QFilter();
        filter.expression = expression;
        filter.expressionParams = params == null ? new Object[0] : params;
        return filter;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpression() {
        return expression != null;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getExpressionParams() {
        return expressionParams;
    }

    /**
     * With includeChildren, each nest is followed by the nests of its own filter, depth first.
     */
    public List<QFilterNest> getNests(boolean includeChildren) {
        if (!includeChildren) {
            return Collections.unmodifiableList(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.getFilter().getNests(true));
        }
        return all;
    }

    /** the values of an in / not in filter (a collection, an array or a single value) */
    public static List<Object> valuesOf(Object value) {
        List<Object> list = new ArrayList<>();
        if (value == null) {
            return list;
        }
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (expression != null) {
            text.append(expression);
        } else {
            text.append(property).append(' ').append(cp);
            if (!"is null".equals(cp) && !"is not null".equals(cp)) {
                text.append(' ');
                if ("in".equals(cp) || "not in".equals(cp)) {
                    text.append('(');
                    List<Object> values = valuesOf(value);
                    for (int i = 0; i < values.size(); i++) {
                        text.append(i > 0 ? "," : "").append(literal(values.get(i)));
                    }
                    text.append(')');
                } else {
                    text.append(literal(value));
                }
            }
        }
        if (nests.isEmpty()) {
            return text.toString();
        }
        // Each nest wraps the text so far: a = 1, then and b = 2, then or c = 3 gives (((a = 1)
        // AND (b = 2)) OR (c = 3)).
        StringBuilder all = new StringBuilder("(").append(text).append(')');
        for (QFilterNest nest : nests) {
            all.insert(0, '(');
            all.append(' ').append(nest.op).append(" (").append(nest.filter).append("))");
        }
        return all.toString();
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Text values are quoted with inner single quotes doubled, so O'Brien becomes 'O''Brien'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
