// Stand-in for the platform's formula function, written for this project's callers; not the platform itself.
package kd.bos.entity.function;

/**
 * One named function of FunctionManage; FormulaEngine calls it with the values of its arguments.
 */
public class BOSUDFunction {

    private final String name;

    public BOSUDFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object call(Object... args) {
        String first = args.length == 0 || args[0] == null ? "" : args[0].toString();
        switch (name) {
            case "LEFT":
                return first.substring(0, Math.min(first.length(), Integer.parseInt(args[1].toString().trim())));
            case "RIGHT":
                return first.substring(Math.max(0, first.length() - Integer.parseInt(args[1].toString().trim())));
            case "TRIM":
                return first.trim();
            default:
                StringBuilder joined = new StringBuilder();
                for (Object a : args) {
                    joined.append(a == null ? "" : a);
                }
                return joined.toString();
        }
    }
}
