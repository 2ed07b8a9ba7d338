// Stand-in for the platform's parsed formula expression, written for this project's callers; not the platform itself.
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An expression and the names of the functions it calls (a name followed by "(").
 */
public class BOSExpression {

    private static final Pattern FUNC = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*\\(");

    private final String expr;

    public BOSExpression(String expr) {
        this.expr = expr;
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getFuncs() {
        Set<String> funcs = new LinkedHashSet<>();
        Matcher m = FUNC.matcher(expr == null ? "" : expr);
        while (m.find()) {
            funcs.add(m.group(1));
        }
        return funcs;
    }
}
