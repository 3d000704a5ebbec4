// Stand-in for the host platform (kd.bos API): evaluates parsed formulas over a map of values.
package kd.bos.formula;

import java.util.Map;

import kd.bos.formula.excel.Expr;

public class FormulaEngine {
    private FormulaEngine() {
    }

    /** the formula's value over the variables (a condition gives a Boolean) */
    public static Object execExcelFormula(Expr expr, Map<String, Object> vars) {
        return expr.evaluate(vars);
    }
}
