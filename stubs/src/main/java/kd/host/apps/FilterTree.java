// Stand-in for the host platform: the condition tree of a filter grid's rows (brackets, and/or, one
// comparison per row), written out as a QFilter, as a formula of kd.host.apps.Formulas, or as text.
package kd.host.apps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public abstract class FilterTree {

    /** the condition of the rows over the entity's fields; rows without field or values are left out */
    public static FilterTree parse(String entity, List<SimpleFilterRow> rows) {
        List<Object> tokens = new ArrayList<>();
        if (rows != null) {
            boolean first = true;
            for (SimpleFilterRow row : rows) {
                if (!first) {
                    tokens.add("1".equals(row.getLogic()) ? "OR" : "AND");
                }
                first = false;
                addBrackets(tokens, row.getLeftBracket(), '(');
                tokens.add(Leaf.of(entity, row));
                addBrackets(tokens, row.getRightBracket(), ')');
            }
        }
        if (tokens.isEmpty()) {
            return new Group(true, new ArrayList<>());
        }
        TokenParser parser = new TokenParser(tokens);
        FilterTree tree = parser.parseOr();
        if (parser.pos != tokens.size()) {
            throw new IllegalArgumentException("the brackets of the filter rows do not match");
        }
        return tree.simplify();
    }

    private static void addBrackets(List<Object> tokens, String brackets, char bracket) {
        if (brackets == null) {
            return;
        }
        for (char c : brackets.toCharArray()) {
            if (c == bracket) {
                tokens.add(String.valueOf(bracket));
            } else if (!Character.isWhitespace(c)) {
                throw new IllegalArgumentException("not a bracket: " + brackets);
            }
        }
    }

    /** the filter; null when no row makes a condition */
    public abstract QFilter toQFilter();

    /** the formula over the fields' paths; "" when no row makes a condition */
    public abstract String toScript();

    /** the condition as a user reads it; "" when no row makes a condition */
    public abstract String toDescription();

    abstract FilterTree simplify();

    abstract boolean isAlwaysTrue();

    // ---- a group of conditions joined by and / or ----

    static final class Group extends FilterTree {
        final boolean and;
        final List<FilterTree> children;

        Group(boolean and, List<FilterTree> children) {
            this.and = and;
            this.children = children;
        }

        @Override
        FilterTree simplify() {
            List<FilterTree> kept = new ArrayList<>();
            for (FilterTree child : children) {
                FilterTree simple = child.simplify();
                if (simple.isAlwaysTrue()) {
                    if (!and) {
                        // one open branch of an "or" makes the whole group open
                        return new Group(true, new ArrayList<>());
                    }
                    continue;
                }
                if (simple instanceof Group && ((Group) simple).and == and) {
                    kept.addAll(((Group) simple).children);
                } else {
                    kept.add(simple);
                }
            }
            if (kept.size() == 1) {
                return kept.get(0);
            }
            return new Group(and, kept);
        }

        @Override
        boolean isAlwaysTrue() {
            return children.isEmpty();
        }

        @Override
        public QFilter toQFilter() {
            if (children.isEmpty()) {
                return null;
            }
            // single comparisons first, so that a chain starts on a plain filter and every group inside
            // is handed over as a filter of its own
            List<FilterTree> ordered = new ArrayList<>(children);
            ordered.sort(Comparator.comparing(child -> !(child instanceof Leaf)));
            QFilter result = ordered.get(0).toQFilter();
            for (int i = 1; i < ordered.size(); i++) {
                QFilter next = ordered.get(i).toQFilter();
                if (and) {
                    result.and(next);
                } else {
                    result.or(next);
                }
            }
            return result;
        }

        @Override
        public String toScript() {
            return join(true);
        }

        @Override
        public String toDescription() {
            return join(false);
        }

        private String join(boolean script) {
            StringBuilder sb = new StringBuilder();
            for (FilterTree child : children) {
                if (sb.length() > 0) {
                    sb.append(and ? " AND " : " OR ");
                }
                String text = script ? child.toScript() : child.toDescription();
                sb.append(child instanceof Group ? "(" + text + ")" : text);
            }
            return sb.toString();
        }
    }

    // ---- one row: field, operator, values ----

    static final class Leaf extends FilterTree {
        final String field;
        final String caption;
        final String op;
        final List<Object> values;

        private Leaf(String field, String caption, String op, List<Object> values) {
            this.field = field;
            this.caption = caption;
            this.op = op;
            this.values = values;
        }

        static FilterTree of(String entity, SimpleFilterRow row) {
            String field = row.getFieldName() == null ? "" : row.getFieldName().trim();
            if (field.isEmpty()) {
                return new Group(true, new ArrayList<>());
            }
            String op = CompareTypes.operator(row.getCompareType());
            FieldMeta meta = FieldPaths.resolve(entity, field);
            if (entity != null && Metadata.exists(entity) && meta == null && !"long".equals(FieldPaths.implicitType(field))) {
                throw new IllegalArgumentException("field " + field + " does not exist on " + entity);
            }
            String type = meta == null ? FieldPaths.implicitType(field) : meta.type;
            if (meta != null && (meta.isReference() || meta.isMulti()) && !field.endsWith(".id")) {
                // the reference itself compares by the referenced id
                type = Metadata.hasStringPk(meta.entity) ? "text" : "long";
            }
            List<Object> values = new ArrayList<>();
            if (row.getValue() != null) {
                for (Object item : row.getValue()) {
                    Object raw = item instanceof FilterValue ? ((FilterValue) item).getValue() : item;
                    values.add(Formulas.isEmpty(raw) ? null : convert(type, raw, field));
                }
            }
            String caption = FieldPaths.caption(entity, field);
            if ("between".equals(op)) {
                Object from = values.size() > 0 ? values.get(0) : null;
                Object to = values.size() > 1 ? values.get(1) : null;
                List<FilterTree> bounds = new ArrayList<>();
                if (from != null) {
                    bounds.add(new Leaf(field, caption, ">=", List.of(from)));
                }
                if (to != null) {
                    if ("date".equals(type) || "datetime".equals(type)) {
                        to = endOfDay((Date) to);
                    }
                    bounds.add(new Leaf(field, caption, "<=", List.of(to)));
                }
                return new Group(true, bounds);
            }
            values.removeIf(v -> v == null);
            if (values.isEmpty()) {
                return new Group(true, new ArrayList<>());
            }
            if (values.size() > 1 && "=".equals(op)) {
                op = "in";
            } else if (values.size() > 1 && "!=".equals(op)) {
                op = "not in";
            }
            return new Leaf(field, caption, op, values);
        }

        private static Date endOfDay(Date date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
                    && calendar.get(Calendar.SECOND) == 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
            }
            return calendar.getTime();
        }

        private static Object convert(String type, Object raw, String field) {
            try {
                switch (type) {
                    case "decimal":
                        return Formulas.toDecimal(raw);
                    case "integer":
                        return Formulas.toDecimal(raw).intValueExact();
                    case "long":
                        return Formulas.toDecimal(raw).longValueExact();
                    case "boolean":
                        return Formulas.truth(raw);
                    case "date":
                    case "datetime":
                        Date date = Formulas.toDate(raw);
                        if (date == null) {
                            throw new IllegalArgumentException("not a date: " + raw);
                        }
                        return date;
                    default:
                        return raw.toString();
                }
            } catch (NumberFormatException | ArithmeticException e) {
                throw new IllegalArgumentException("value " + raw + " does not fit field " + field, e);
            }
        }

        @Override
        FilterTree simplify() {
            return this;
        }

        @Override
        boolean isAlwaysTrue() {
            return false;
        }

        @Override
        public QFilter toQFilter() {
            switch (op) {
                case "like":
                    return new QFilter(field, "like", "%" + values.get(0) + "%");
                case "in":
                case "not in":
                    return new QFilter(field, op, new ArrayList<>(values));
                default:
                    return new QFilter(field, op, values.get(0));
            }
        }

        @Override
        public String toScript() {
            switch (op) {
                case "like":
                    return "CONTAINS(" + field + ", " + Formulas.literal(values.get(0)) + ")";
                case "in":
                case "not in":
                    StringBuilder sb = new StringBuilder("in".equals(op) ? "IN(" : "NOT IN(").append(field);
                    for (Object value : values) {
                        sb.append(", ").append(Formulas.literal(value));
                    }
                    return sb.append(')').toString();
                default:
                    return field + " " + op + " " + Formulas.literal(values.get(0));
            }
        }

        @Override
        public String toDescription() {
            StringBuilder sb = new StringBuilder(caption).append(' ').append(op).append(' ');
            for (int i = 0; i < values.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                Object value = values.get(i);
                if (value instanceof BigDecimal) {
                    sb.append(((BigDecimal) value).toPlainString());
                } else if (value instanceof Date) {
                    sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", ""));
                } else {
                    sb.append(value);
                }
            }
            return sb.toString();
        }
    }

    // ---- the tokens of the rows: conditions, "AND", "OR", "(", ")" ----

    private static final class TokenParser {
        final List<Object> tokens;
        int pos;

        TokenParser(List<Object> tokens) {
            this.tokens = tokens;
        }

        boolean take(String token) {
            if (pos < tokens.size() && token.equals(tokens.get(pos))) {
                pos++;
                return true;
            }
            return false;
        }

        FilterTree parseOr() {
            List<FilterTree> parts = new ArrayList<>();
            parts.add(parseAnd());
            while (take("OR")) {
                parts.add(parseAnd());
            }
            return parts.size() == 1 ? parts.get(0) : new Group(false, parts);
        }

        FilterTree parseAnd() {
            List<FilterTree> parts = new ArrayList<>();
            parts.add(parseItem());
            while (take("AND")) {
                parts.add(parseItem());
            }
            return parts.size() == 1 ? parts.get(0) : new Group(true, parts);
        }

        FilterTree parseItem() {
            if (take("(")) {
                FilterTree inner = parseOr();
                if (!take(")")) {
                    throw new IllegalArgumentException("the brackets of the filter rows do not match");
                }
                return inner;
            }
            if (pos < tokens.size() && tokens.get(pos) instanceof FilterTree) {
                return (FilterTree) tokens.get(pos++);
            }
            throw new IllegalArgumentException("the brackets of the filter rows do not match");
        }
    }
}
