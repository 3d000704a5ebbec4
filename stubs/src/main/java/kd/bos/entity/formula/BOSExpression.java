// Stand-in for the host platform (kd.bos API): a formula text (as FilterBuilder.buildFilterScript
// writes it) parsed once, with the field names it reads.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.excel.Expr;
import kd.host.apps.Formulas;

public class BOSExpression {
    private final String expression;
    private final Expr expr;

    public BOSExpression(String expression) {
        this.expression = expression;
        this.expr = Formulas.parse(expression);
    }

    public Expr getExpr() {
        return expr;
    }

    /** the field names (paths such as "customer.name") the formula reads */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        expr.collectVars(vars);
        return vars;
    }
}
