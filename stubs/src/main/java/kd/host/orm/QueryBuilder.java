// Stand-in for the host platform: turns field paths of an entity (org.name, entry.amount, entry.account.number,
// mul.fbasedataid, ...) into columns of a FROM clause with joins, and QFilters into a WHERE clause with parameters.
package kd.host.orm;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

/**
 * Turns dotted field paths of one stored root entity into SQL column expressions, and QFilters
 * into a WHERE text with positional parameters; the root table is aliased as the prefix followed
 * by 0. resolve walks a path segment by segment from the root, adding a LEFT JOIN for each entry,
 * reference or multi-value table it passes and reusing the alias whenever the same path key was
 * already joined, so from() reflects only the paths resolved before it is called. Filters go
 * through where, condition and then compare or expression, which add values to the caller's
 * parameter list in the order their ? markers appear in the SQL, converted by dbValue to the form
 * the column's type stores. readValue and javaType go the other way, mapping a type name and raw
 * column value to the Java object a row or DynamicObject holds, while collectionJoins counts the
 * joins made to entry and multi-value tables.
 */
final class QueryBuilder {
    /** what a resolved path holds */
    enum Kind { PK, REF_ID, SEQ, FIELD, LITERAL }

    /** a resolved path: its SQL expression and what it holds */
    static final class Column {
        final String sql;
        final Kind kind;
        final FieldMeta field;
        final boolean stringId;

        Column(String sql, Kind kind, FieldMeta field, boolean stringId) {
            this.sql = sql;
            this.kind = kind;
            this.field = field;
            this.stringId = stringId;
        }

        String type() {
            switch (kind) {
                case PK:
                case REF_ID:
                    return stringId ? "text" : "long";
                case LITERAL:
                    return sql.startsWith("'") ? "text" : "integer";
                case SEQ:
                    return "integer";
                default:
                    return field.type;
            }
        }
    }

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "between",
            "true", "false", "exists", "case", "when", "then", "else", "end", "escape");

    final EntityMeta root;
    private final String prefix;
    private final Map<String, String> joinAliases = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();
    private int collectionJoins;

    QueryBuilder(EntityMeta root, String prefix) {
        if (!root.isStored()) {
            throw new IllegalArgumentException(root.id + " is not stored in a table");
        }
        this.root = root;
        this.prefix = prefix;
    }

    String rootAlias() {
        return prefix + "0";
    }

    String from() {
        StringBuilder from = new StringBuilder(root.table).append(' ').append(rootAlias());
        for (String join : joins) {
            from.append(' ').append(join);
        }
        return from.toString();
    }

    int collectionJoins() {
        return collectionJoins;
    }

    private String join(String key, String table, String on, boolean collection) {
        String alias = joinAliases.get(key);
        if (alias == null) {
            alias = prefix + (joinAliases.size() + 1);
            joinAliases.put(key, alias);
            joins.add("LEFT JOIN " + table + " " + alias + " ON " + on.replace("$", alias));
            if (collection) {
                collectionJoins++;
            }
        }
        return alias;
    }

    /** the column of a field path of the root entity */
    Column resolve(String path) {
        if (path.trim().matches("-?\\d+") || path.trim().matches("'[^']*'")) {
            // a constant column, e.g. "0 as type" or "'bal' as datasrc"
            return new Column(path.trim(), Kind.LITERAL, null, false);
        }
        String[] segments = path.trim().split("\\.");
        EntityMeta owner = root;
        String alias = rootAlias();
        String key = "";
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            boolean last = i == segments.length - 1;
            if ("id".equalsIgnoreCase(segment) && last) {
                return new Column(alias + "." + owner.pkColumn(), Kind.PK, null, owner.hasStringPk());
            }
            if (owner.isEntry() && "seq".equalsIgnoreCase(segment) && last) {
                return new Column(alias + ".fseq", Kind.SEQ, null, false);
            }
            EntityMeta entry = owner.entries.get(segment);
            if (entry != null) {
                alias = joinEntry(key, owner, alias, entry);
                key = key + segment + ".";
                owner = entry;
                if (last) {
                    return new Column(alias + ".fentryid", Kind.PK, null, false);
                }
                continue;
            }
            FieldMeta field = owner.fields.get(segment);
            if (field == null && segment.endsWith("_id") && last) {
                FieldMeta ref = owner.fields.get(segment.substring(0, segment.length() - 3));
                if (ref != null && ref.isReference()) {
                    return new Column(alias + "." + ref.column, Kind.REF_ID, ref, Metadata.hasStringPk(ref.entity));
                }
            }
            if (field == null) {
                FieldMeta deep = owner.findField(segment);
                if (deep == null) {
                    throw new IllegalArgumentException("entity " + root.id + " has no field " + path);
                }
                List<EntityMeta> chain = new ArrayList<>();
                for (EntityMeta e = deep.owner; e != owner; e = e.parent) {
                    chain.add(0, e);
                }
                for (EntityMeta e : chain) {
                    alias = joinEntry(key, e.parent, alias, e);
                    key = key + e.id + ".";
                }
                owner = deep.owner;
                field = deep;
            }
            if (field.isMulti()) {
                String mulKey = key + segment + "#";
                String mul = join(mulKey, EntityTypes.mulTable(field), "$.fid = " + alias + "." + owner.pkColumn(),
                        true);
                Column item = new Column(mul + ".fbasedataid", Kind.REF_ID, field, Metadata.hasStringPk(field.entity));
                if (last || lastIs(segments, i + 1, "id", "fbasedataid", "fbasedataid_id")) {
                    return item;
                }
                if (lastIs(segments, i + 1, "pkid")) {
                    return new Column(mul + ".fpkid", Kind.PK, null, false);
                }
                if ("fbasedataid".equals(segments[i + 1].trim())) {
                    // mul.fbasedataid.x reads x of the item as mul.x does
                    i++;
                    if (lastIs(segments, i + 1, "id")) {
                        return item;
                    }
                }
                EntityMeta target = Metadata.get(field.entity);
                alias = join(mulKey + ">", target.table, "$.fid = " + mul + ".fbasedataid", false);
                key = mulKey + ">";
                owner = target;
                continue;
            }
            if (field.isReference()) {
                if (last || lastIs(segments, i + 1, "id")) {
                    return new Column(alias + "." + field.column, Kind.REF_ID, field,
                            Metadata.hasStringPk(field.entity));
                }
                EntityMeta target = Metadata.get(field.entity);
                String refKey = key + segment + ">";
                alias = join(refKey, target.table, "$.fid = " + alias + "." + field.column, false);
                key = refKey;
                owner = target;
                continue;
            }
            if (!last) {
                throw new IllegalArgumentException("field " + segment + " of " + owner.id + " is not a reference: "
                        + path);
            }
            return new Column(alias + "." + field.column, Kind.FIELD, field, false);
        }
        throw new IllegalArgumentException("empty field path");
    }

    /** true when the segment at index is the path's last and one of the names */
    private static boolean lastIs(String[] segments, int index, String... names) {
        return index == segments.length - 1 && List.of(names).contains(segments[index].trim());
    }

    private String joinEntry(String key, EntityMeta owner, String ownerAlias, EntityMeta entry) {
        return join(key + entry.id + ".", entry.table, "$.fid = " + ownerAlias + "." + owner.pkColumn(), true);
    }

    // ---- filters

    /** the WHERE condition of the filters (null ones skipped), or null when there is none */
    String where(QFilter[] filters, List<Object> params) {
        if (filters == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                parts.add("(" + condition(filter, params) + ")");
            }
        }
        return parts.isEmpty() ? null : String.join(" AND ", parts);
    }

    String condition(QFilter filter, List<Object> params) {
        String sql = filter.isExpression() ? expression(filter, params) : compare(filter, params);
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            sql = "(" + sql + ") " + nest.getOp() + " (" + condition(nest.getFilter(), params) + ")";
        }
        return sql;
    }

    private String compare(QFilter filter, List<Object> params) {
        String property = filter.getProperty() == null ? "" : filter.getProperty().trim();
        Column column = property.matches("-?\\d+") ? new Column(property, Kind.LITERAL, null, false)
                : resolve(property);
        String cp = filter.getCP();
        Object value = filter.getValue();
        switch (cp) {
            case "=":
                if (value == null) {
                    return column.sql + " IS NULL";
                }
                params.add(dbValue(column, value));
                return column.sql + " = ?";
            case "!=":
            case "<>":
                if (value == null) {
                    return column.sql + " IS NOT NULL";
                }
                params.add(dbValue(column, value));
                return column.sql + " <> ?";
            case "<":
            case "<=":
            case ">":
            case ">=":
                params.add(dbValue(column, value));
                return column.sql + " " + cp + " ?";
            case "in":
            case "not in": {
                List<Object> values = QFilter.valuesOf(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(column.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? ", ?" : "?");
                    params.add(dbValue(column, values.get(i)));
                }
                return sql.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(String.valueOf(Jdbc.jdbcValue(value)));
                return column.sql + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
                params.add("%" + Jdbc.jdbcValue(value) + "%");
                return column.sql + " LIKE ?";
            case "is null":
                return "(" + column.sql + " IS NULL OR " + column.sql + " = " + emptyLiteral(column) + ")";
            case "is not null":
                return "(" + column.sql + " IS NOT NULL AND " + column.sql + " <> " + emptyLiteral(column) + ")";
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp + " in " + filter);
        }
    }

    private static String emptyLiteral(Column column) {
        switch (column.type()) {
            case "text":
            case "combo":
            case "largetext":
                return "' '";
            case "boolean":
                return "'0'";
            case "date":
            case "datetime":
                return "NULL";
            default:
                return "0";
        }
    }

    /** a filter value as the column stores it */
    static Object dbValue(Column column, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        switch (column.type()) {
            case "boolean":
                return Values.toBoolean(value) ? "1" : "0";
            case "text":
            case "combo":
            case "largetext": {
                String text = value instanceof LocaleString ? ((LocaleString) value).getLocaleValue()
                        : String.valueOf(Jdbc.jdbcValue(value));
                return text == null || text.isEmpty() ? " " : text;
            }
            case "date":
            case "datetime":
                Date date = Values.toDate(value);
                return date == null ? null : new Timestamp(date.getTime());
            case "decimal":
                return value instanceof Number || value instanceof String ? Values.toDecimal(value) : value;
            case "long":
            case "integer":
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof String && ((String) value).trim().matches("-?\\d+")) {
                    return Long.parseLong(((String) value).trim());
                }
                return Jdbc.jdbcValue(value);
            default:
                return Jdbc.jdbcValue(value);
        }
    }

    /** QFilter.of: field keys become columns, == and != become SQL, ? takes the next parameter */
    private String expression(QFilter filter, List<Object> params) {
        String text = filter.getExpression();
        Object[] values = filter.getExpressionParams();
        int nextParam = 0;
        StringBuilder sql = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < text.length()) {
                    if (text.charAt(end) == '\'') {
                        if (end + 1 < text.length() && text.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                sql.append(text, i, Math.min(end + 1, text.length()));
                i = end + 1;
            } else if (c == '=' && i + 1 < text.length() && text.charAt(i + 1) == '=') {
                sql.append('=');
                i += 2;
            } else if (c == '!' && i + 1 < text.length() && text.charAt(i + 1) == '=') {
                sql.append("<>");
                i += 2;
            } else if (c == '?') {
                if (nextParam >= values.length) {
                    throw new IllegalArgumentException("too few parameters for " + text);
                }
                params.add(Jdbc.jdbcValue(values[nextParam++]));
                sql.append('?');
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
                        || text.charAt(end) == '_' || text.charAt(end) == '.')) {
                    end++;
                }
                String word = text.substring(i, end);
                int after = end;
                while (after < text.length() && text.charAt(after) == ' ') {
                    after++;
                }
                boolean function = after < text.length() && text.charAt(after) == '(';
                if (KEYWORDS.contains(word.toLowerCase()) || function) {
                    sql.append(word);
                } else {
                    sql.append(resolve(word).sql);
                }
                i = end;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.')) {
                    end++;
                }
                sql.append(text, i, end);
                i = end;
            } else {
                sql.append(c);
                i++;
            }
        }
        return sql.toString();
    }

    // ---- reading

    /** a column value as a DynamicObject or a query row holds it */
    static Object readValue(String type, Object raw) {
        switch (type) {
            case "boolean":
                return raw == null ? Boolean.FALSE : Values.toBoolean(raw);
            case "text":
            case "combo":
            case "largetext":
                if (raw == null) {
                    return null;
                }
                String text = String.valueOf(raw);
                return text.isBlank() ? "" : text;
            case "date":
            case "datetime":
                return Values.toDate(raw);
            case "decimal":
                return raw == null ? null : raw instanceof BigDecimal ? raw : Values.toDecimal(raw);
            case "integer":
                return raw == null ? null : Values.toInteger(raw);
            case "long":
                return raw == null ? null : Values.toLong(raw);
            default:
                return raw;
        }
    }

    static Class<?> javaType(String type) {
        switch (type) {
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            case "decimal":
                return BigDecimal.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            default:
                return String.class;
        }
    }
}
