// Stand-in for the host platform (kd.bos API): a parsed formula (see kd.host.apps.Formulas for the
// language), evaluated over a row's values by FormulaEngine.
package kd.bos.formula.excel;

import java.util.Map;
import java.util.Set;

public abstract class Expr {
    /** the value of this formula with the given variables (field path -> value); unknown names are null */
    public abstract Object evaluate(Map<String, Object> vars);

    /** adds the variable names this formula reads */
    public abstract void collectVars(Set<String> vars);
}
