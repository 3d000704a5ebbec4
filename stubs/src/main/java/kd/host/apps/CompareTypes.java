// Stand-in for the host platform: the compare types of filter grid rows and list filter panels.
// The numeric codes are those the plug-ins write and read; the plain operators are accepted too.
//   "67" "="  equal             "83" "!=" not equal
//   "21" ">"  greater           "65" ">=" greater or equal
//   "36" "<"  less              "19" "<=" less or equal
//   "59" "like"  contains the text        "110", "111"  equal (a list panel's name match)
//   "63" "between"  from the first value to the second, an empty bound is open (date ranges)
//   "in" one of the values                "not in" none of the values
package kd.host.apps;

import java.util.HashMap;
import java.util.Map;

public final class CompareTypes {
    private static final Map<String, String> OPS = new HashMap<>();

    static {
        OPS.put("67", "=");
        OPS.put("110", "=");
        OPS.put("111", "=");
        OPS.put("83", "!=");
        OPS.put("21", ">");
        OPS.put("65", ">=");
        OPS.put("36", "<");
        OPS.put("19", "<=");
        OPS.put("59", "like");
        OPS.put("63", "between");
        for (String op : new String[] {"=", "!=", ">", ">=", "<", "<=", "like", "between", "in", "not in"}) {
            OPS.put(op, op);
        }
        OPS.put("==", "=");
        OPS.put("<>", "!=");
    }

    private CompareTypes() {
    }

    /** the operator of a compare type; an unknown type is an error */
    public static String operator(String compareType) {
        String op = compareType == null ? null : OPS.get(compareType.trim().toLowerCase());
        if (op == null) {
            throw new IllegalArgumentException("unknown compare type " + compareType);
        }
        return op;
    }
}
