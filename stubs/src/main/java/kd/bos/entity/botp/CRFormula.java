// Stand-in for the platform's conversion-rule formula, written for this project's callers; not the platform itself.
package kd.bos.entity.botp;

/**
 * A formula as the formula dialog returns it (JSON bean): its expression and the text shown for it.
 */
public class CRFormula {

    private String expression;
    private String exprDesc;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
