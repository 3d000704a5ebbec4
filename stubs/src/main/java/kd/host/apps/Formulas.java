// Stand-in for the host platform: the small formula language of the filter scripts and its evaluator.
//
//   expr    := or
//   or      := and ("OR" and)*
//   and     := not ("AND" not)*
//   not     := "NOT" not | compare
//   compare := primary (("=" | "==" | "!=" | "<>" | ">" | ">=" | "<" | "<=") primary)?
//   primary := number | "text" | 'text' | TRUE | FALSE | NULL | name "(" args ")" | name | "(" expr ")"
//   name    := letters, digits, "_" and "." (a field path such as org.name)
// Functions: IN(x, a, b, ...), CONTAINS(x, s), STARTSWITH(x, s), ENDSWITH(x, s), ISEMPTY(x), DATE("yyyy-MM-dd[ HH:mm:ss]").
// Keywords and function names are case-insensitive. Comparisons treat numbers by value, dates by time,
// booleans as true/false or "1"/"0", a null as equal only to null (and to nothing under an order).
package kd.host.apps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.formula.excel.Expr;

public final class Formulas {
    private Formulas() {
    }

    public static Expr parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new Literal(Boolean.TRUE);
        }
        Parser parser = new Parser(text);
        Expr expr = parser.parseOr();
        parser.skipSpaces();
        if (parser.pos < text.length()) {
            throw new IllegalArgumentException("unexpected text at " + parser.pos + " in formula: " + text);
        }
        return expr;
    }

    // ---- literals for writing scripts ----

    /** a value written as a literal of the language */
    public static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).toPlainString();
        }
        if (value instanceof Date) {
            return "DATE(\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "\")";
        }
        String text = value.toString();
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- values ----

    public static boolean truth(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return toDecimal(value).signum() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static boolean isEmpty(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }

    /** a date from a Date, a java.time value, epoch milliseconds or a text "yyyy-MM-dd[ HH:mm[:ss]]"; else null */
    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value == null || value instanceof Boolean) {
            return null;
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        String text = value.toString().trim().replace('T', ' ');
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    private static boolean isNumeric(Object value) {
        if (value instanceof Number) {
            return true;
        }
        if (value instanceof String) {
            try {
                new BigDecimal(((String) value).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** the value of an id-holding object (a referenced data object gives its primary key) */
    private static Object plain(Object value) {
        if (value instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) value).getPkValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    /** equality as the filters mean it */
    public static boolean same(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null && right == null;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return truth(left) == truth(right);
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = toDate(left);
            Date r = toDate(right);
            return l != null && r != null && l.getTime() == r.getTime();
        }
        if (isNumeric(left) && isNumeric(right) && (left instanceof Number || right instanceof Number)) {
            return toDecimal(left).compareTo(toDecimal(right)) == 0;
        }
        return left.toString().equals(right.toString());
    }

    /** order of two values; null when they cannot be ordered (a null, or text against a number) */
    public static Integer order(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return null;
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = toDate(left);
            Date r = toDate(right);
            return l == null || r == null ? null : Integer.valueOf(l.compareTo(r));
        }
        if (isNumeric(left) && isNumeric(right)) {
            return toDecimal(left).compareTo(toDecimal(right));
        }
        if (left instanceof Number || right instanceof Number) {
            return null;
        }
        return left.toString().compareTo(right.toString());
    }

    // ---- nodes ----

    static final class Literal extends Expr {
        final Object value;

        Literal(Object value) {
            this.value = value;
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            return value;
        }

        @Override
        public void collectVars(Set<String> vars) {
        }
    }

    static final class Var extends Expr {
        final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            if (vars == null) {
                return null;
            }
            if (vars.containsKey(name)) {
                return vars.get(name);
            }
            // a reference may come as "x_id" or as the referenced object under "x"
            if (name.endsWith(".id")) {
                String ref = name.substring(0, name.length() - 3);
                if (vars.containsKey(ref)) {
                    return plain(vars.get(ref));
                }
                if (vars.containsKey(ref + "_id")) {
                    return vars.get(ref + "_id");
                }
            }
            return null;
        }

        @Override
        public void collectVars(Set<String> vars) {
            vars.add(name);
        }
    }

    static final class Not extends Expr {
        final Expr operand;

        Not(Expr operand) {
            this.operand = operand;
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            return !truth(operand.evaluate(vars));
        }

        @Override
        public void collectVars(Set<String> vars) {
            operand.collectVars(vars);
        }
    }

    /** a node of two operands */
    abstract static class Binary extends Expr {
        final Expr left;
        final Expr right;

        Binary(Expr left, Expr right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public void collectVars(Set<String> vars) {
            left.collectVars(vars);
            right.collectVars(vars);
        }
    }

    static final class Logic extends Binary {
        final boolean and;

        Logic(boolean and, Expr left, Expr right) {
            super(left, right);
            this.and = and;
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            boolean l = truth(left.evaluate(vars));
            if (and) {
                return l && truth(right.evaluate(vars));
            }
            return l || truth(right.evaluate(vars));
        }
    }

    static final class Compare extends Binary {
        final String op;

        Compare(String op, Expr left, Expr right) {
            super(left, right);
            this.op = op;
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            Object l = left.evaluate(vars);
            Object r = right.evaluate(vars);
            switch (op) {
                case "=":
                    return same(l, r);
                case "!=":
                    return !same(l, r);
                default:
                    Integer order = order(l, r);
                    if (order == null) {
                        return Boolean.FALSE;
                    }
                    switch (op) {
                        case ">":
                            return order > 0;
                        case ">=":
                            return order >= 0;
                        case "<":
                            return order < 0;
                        default:
                            return order <= 0;
                    }
            }
        }
    }

    static final class Call extends Expr {
        final String name;
        final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
            if (!List.of("IN", "CONTAINS", "STARTSWITH", "ENDSWITH", "ISEMPTY", "DATE").contains(name)) {
                throw new IllegalArgumentException("unknown function " + name);
            }
            int min = List.of("CONTAINS", "STARTSWITH", "ENDSWITH").contains(name) ? 2 : 1;
            if (args.size() < min) {
                throw new IllegalArgumentException(name + " needs at least " + min + " arguments");
            }
        }

        @Override
        public Object evaluate(Map<String, Object> vars) {
            Object first = args.get(0).evaluate(vars);
            switch (name) {
                case "IN":
                    for (int i = 1; i < args.size(); i++) {
                        if (same(first, args.get(i).evaluate(vars))) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                case "ISEMPTY":
                    first = plain(first);
                    return isEmpty(first) || (first instanceof Number && toDecimal(first).signum() == 0);
                case "DATE":
                    Date date = toDate(first);
                    if (date == null) {
                        throw new IllegalArgumentException("not a date: " + first);
                    }
                    return date;
                default:
                    Object second = args.get(1).evaluate(vars);
                    if (first == null || second == null) {
                        return Boolean.FALSE;
                    }
                    String text = plain(first).toString();
                    String part = plain(second).toString();
                    if ("CONTAINS".equals(name)) {
                        return text.contains(part);
                    }
                    if ("STARTSWITH".equals(name)) {
                        return text.startsWith(part);
                    }
                    return text.endsWith(part);
            }
        }

        @Override
        public void collectVars(Set<String> vars) {
            for (Expr arg : args) {
                arg.collectVars(vars);
            }
        }
    }

    // ---- parser ----

    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean keyword(String word) {
            skipSpaces();
            int end = pos + word.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(word)
                    && (end == text.length() || !isNameChar(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        boolean symbol(String symbol) {
            skipSpaces();
            if (text.startsWith(symbol, pos)) {
                pos += symbol.length();
                return true;
            }
            return false;
        }

        Expr parseOr() {
            Expr left = parseAnd();
            while (keyword("OR") || symbol("||")) {
                left = new Logic(false, left, parseAnd());
            }
            return left;
        }

        Expr parseAnd() {
            Expr left = parseNot();
            while (keyword("AND") || symbol("&&")) {
                left = new Logic(true, left, parseNot());
            }
            return left;
        }

        Expr parseNot() {
            if (keyword("NOT")) {
                return new Not(parseNot());
            }
            return parseCompare();
        }

        Expr parseCompare() {
            Expr left = parsePrimary();
            skipSpaces();
            String[] ops = {"==", "!=", "<>", ">=", "<=", "=", ">", "<"};
            for (String op : ops) {
                if (symbol(op)) {
                    String normal = "==".equals(op) ? "=" : ("<>".equals(op) ? "!=" : op);
                    return new Compare(normal, left, parsePrimary());
                }
            }
            return left;
        }

        Expr parsePrimary() {
            skipSpaces();
            if (pos >= text.length()) {
                throw new IllegalArgumentException("formula ends too early: " + text);
            }
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                Expr inner = parseOr();
                if (!symbol(")")) {
                    throw new IllegalArgumentException("missing ) at " + pos + " in formula: " + text);
                }
                return inner;
            }
            if (c == '"' || c == '\'') {
                return new Literal(readString(c));
            }
            if (Character.isDigit(c) || ((c == '-' || c == '+') && pos + 1 < text.length()
                    && (Character.isDigit(text.charAt(pos + 1)) || text.charAt(pos + 1) == '.'))) {
                int start = pos;
                pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new Literal(new BigDecimal(text.substring(start, pos)));
            }
            if (isNameChar(c) && !Character.isDigit(c)) {
                int start = pos;
                while (pos < text.length() && isNameChar(text.charAt(pos))) {
                    pos++;
                }
                String name = text.substring(start, pos);
                String upper = name.toUpperCase(Locale.ROOT);
                if ("TRUE".equals(upper)) {
                    return new Literal(Boolean.TRUE);
                }
                if ("FALSE".equals(upper)) {
                    return new Literal(Boolean.FALSE);
                }
                if ("NULL".equals(upper)) {
                    return new Literal(null);
                }
                if (symbol("(")) {
                    List<Expr> args = new ArrayList<>();
                    if (!symbol(")")) {
                        do {
                            args.add(parseOr());
                        } while (symbol(","));
                        if (!symbol(")")) {
                            throw new IllegalArgumentException("missing ) after arguments of " + name + " in formula: " + text);
                        }
                    }
                    return new Call(upper, args);
                }
                return new Var(name);
            }
            throw new IllegalArgumentException("unexpected '" + c + "' at " + pos + " in formula: " + text);
        }

        String readString(char quote) {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '\\' && pos < text.length()) {
                    sb.append(text.charAt(pos++));
                } else if (c == quote) {
                    return sb.toString();
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("unclosed text in formula: " + text);
        }

        static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }
    }
}
