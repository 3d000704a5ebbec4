// Stand-in for the host platform: the fields an expression may name, each with the SQL that reads it.
package kd.host.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Scope {
    private final List<String> names = new ArrayList<>();
    private final Map<String, String> exact = new LinkedHashMap<>();
    private final Map<String, String> lower = new LinkedHashMap<>();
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
        for (String name : first.names) {
            scope.add(name, first.exact.get(name));
        }
        for (String name : second.names) {
            scope.add(name, second.exact.get(name));
        }
        return scope;
    }

    private void add(String name, String sqlRef) {
        if (exact.containsKey(name)) {
            return;
        }
        names.add(name);
        exact.put(name, sqlRef);
        String key = name.toLowerCase(Locale.ROOT);
        lower.putIfAbsent(key, sqlRef);
        canonical.putIfAbsent(key, name);
    }

    /** The SQL reading the field, or null when no field has that name. */
    String ref(String name) {
        String ref = exact.get(name);
        return ref != null ? ref : lower.get(name.toLowerCase(Locale.ROOT));
    }

    /** The field's own name as the scope spells it, or null. */
    String canonicalName(String name) {
        if (exact.containsKey(name)) {
            return name;
        }
        return canonical.get(name.toLowerCase(Locale.ROOT));
    }

    List<String> names() {
        return names;
    }
}
