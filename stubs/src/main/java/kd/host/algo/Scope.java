// Stand-in for the host platform: the fields an expression may name, each with the SQL that reads it.
package kd.host.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Scope {
    /** field name -> SQL reference, in the order the fields were added */
    private final Map<String, String> exact = new LinkedHashMap<>();
    /** lower-case name -> the first field of that spelling */
    private final Map<String, String> canonical = new LinkedHashMap<>();

    /** A scope over fields read as alias."name". */
    static Scope of(List<String> fieldNames, String tableAlias) {
        Scope scope = new Scope();
        for (String name : fieldNames) {
            scope.add(name, tableAlias + "." + Expr.quote(name));
        }
        return scope;
    }

    /** A scope that looks a name up in the first scope, then in the second. */
    static Scope both(Scope first, Scope second) {
        Scope scope = new Scope();
        first.exact.forEach(scope::add);
        second.exact.forEach(scope::add);
        return scope;
    }

    private void add(String name, String sqlRef) {
        if (exact.putIfAbsent(name, sqlRef) == null) {
            canonical.putIfAbsent(name.toLowerCase(Locale.ROOT), name);
        }
    }

    /** The SQL reading the field, or null when no field has that name. */
    String ref(String name) {
        String field = canonicalName(name);
        return field == null ? null : exact.get(field);
    }

    /** The field's own name as the scope spells it, or null. */
    String canonicalName(String name) {
        if (exact.containsKey(name)) {
            return name;
        }
        return canonical.get(name.toLowerCase(Locale.ROOT));
    }

    List<String> names() {
        return new ArrayList<>(exact.keySet());
    }
}
