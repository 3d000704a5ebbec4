// Stand-in for the host platform: turns the SQL-like expressions of DataSet operations (field names, possibly
// dotted, literals, arithmetic, comparisons, case when, is null, and/or, functions) into H2 SQL.
package kd.host.algo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "case", "when", "then", "else", "end", "is", "not", "null", "and", "or", "in", "like", "between",
            "true", "false", "exists", "distinct", "as", "escape",
            // type names inside cast(x as type)
            "decimal", "numeric", "bigint", "int", "integer", "smallint", "varchar", "char", "date", "timestamp",
            "boolean", "double", "float", "real"));
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\\S+)\\s*$");
    private static final Pattern ORDER = Pattern.compile("(?is)^(.*\\S)\\s+(asc|desc)\\s*$");

    private Expr() {
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** {expression, alias or null} of a select item "expr [as alias]". */
    static String[] splitAlias(String item) {
        String text = item.trim();
        Matcher m = ALIAS.matcher(mask(text));
        if (m.matches()) {
            String alias = text.substring(m.start(2), m.end(2));
            if (alias.length() > 1 && (alias.startsWith("\"") && alias.endsWith("\""))) {
                alias = alias.substring(1, alias.length() - 1);
            }
            return new String[] {text.substring(0, m.end(1)).trim(), alias};
        }
        return new String[] {text, null};
    }

    /** {expression, "ASC" / "DESC" / ""} of an order-by item "expr [asc|desc]". */
    static String[] splitOrder(String item) {
        String text = item.trim();
        Matcher m = ORDER.matcher(mask(text));
        if (m.matches()) {
            return new String[] {text.substring(0, m.end(1)).trim(),
                    text.substring(m.start(2), m.end(2)).toUpperCase(Locale.ROOT)};
        }
        return new String[] {text, ""};
    }

    /** The column name of a select item: its alias, the field it names, or else its own text. */
    static String outputName(String expression, String alias, Scope scope) {
        if (alias != null) {
            return alias;
        }
        String name = scope.canonicalName(expression.trim());
        if (name != null) {
            return name;
        }
        String unquoted = expression.trim();
        if (unquoted.length() > 1 && unquoted.startsWith("\"") && unquoted.endsWith("\"")) {
            name = scope.canonicalName(unquoted.substring(1, unquoted.length() - 1));
            if (name != null) {
                return name;
            }
        }
        return expression.trim();
    }

    /** The expression in H2 SQL, field names replaced by the scope's references. */
    static String toSql(String expression, Scope scope) {
        StringBuilder out = new StringBuilder();
        String s = expression;
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (s.charAt(j) == '\'') {
                        if (j + 1 < n && s.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                if (j >= n) {
                    throw new IllegalArgumentException("Unclosed string literal in expression: " + expression);
                }
                out.append(s, i, j + 1);
                i = j + 1;
            } else if (c == '"') {
                int j = s.indexOf('"', i + 1);
                if (j < 0) {
                    throw new IllegalArgumentException("Unclosed quoted name in expression: " + expression);
                }
                String name = s.substring(i + 1, j);
                String ref = scope.ref(name);
                out.append(ref != null ? ref : s.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.'
                        || s.charAt(j) == '$')) {
                    j++;
                }
                String word = s.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(s.charAt(k))) {
                    k++;
                }
                boolean isFunction = k < n && s.charAt(k) == '(';
                String ref = isFunction ? null : scope.ref(word);
                if (ref != null) {
                    out.append(ref);
                } else if (isFunction || KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
                    out.append(word);
                } else {
                    throw new IllegalArgumentException("Field '" + word + "' not found in " + scope.names()
                            + " (expression: " + expression + ")");
                }
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E') && j + 1 < n
                        && (Character.isDigit(s.charAt(j + 1)) || s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+')) {
                    j += 2;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
                if (j < n && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                    // a long literal such as 0L
                    out.append(s, i, j);
                    i = j + 1;
                } else {
                    out.append(s, i, j);
                    i = j;
                }
            } else if (c == '=' && i + 1 < n && s.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else if (c == '&' && i + 1 < n && s.charAt(i + 1) == '&') {
                out.append(" AND ");
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** The text with quoted parts and parenthesised parts blanked, so that top-level words can be found. */
    private static String mask(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                sb.append('x');
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                sb.append('x');
            } else if (c == '(') {
                depth++;
                sb.append('x');
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
                sb.append('x');
            } else {
                sb.append(depth > 0 ? 'x' : c);
            }
        }
        return sb.toString();
    }
}
