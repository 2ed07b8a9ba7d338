// Stand-in for the platform's formula function library, written for this project's callers; not the platform itself.
package kd.bos.entity.function;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.formula.BOSExpressionContext;

/**
 * The stand-in's functions: CONCAT (joins its arguments), LEFT(text, n), RIGHT(text, n), TRIM(text).
 */
public class FunctionManage {

    static final List<String> NAMES = List.of("CONCAT", "LEFT", "RIGHT", "TRIM");

    private final Map<String, FuncDef> funcMap = new LinkedHashMap<>();

    public static FunctionManage get(FunctionTypes types) {
        FunctionManage manage = new FunctionManage();
        for (Object type : types.getFunctionTypes()) {
            manage.funcMap.put(type.toString(), new FuncDef(type.toString()));
        }
        return manage;
    }

    public Map<String, FuncDef> getFuncMap() {
        return funcMap;
    }

    /** One function of the library. */
    public static class FuncDef {

        private final String name;

        FuncDef(String name) {
            this.name = name;
        }

        public BOSUDFunction getInstance(BOSExpressionContext context) {
            return new BOSUDFunction(name);
        }
    }
}
