// Stand-in for the platform's formula function catalogue, written for this project's callers; not the platform itself.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

/**
 * The function groups and types a formula may call; the stand-in's catalogue holds the text functions of
 * FunctionManage.
 */
public class FunctionTypes {

    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.functionGroups.add("text");
        types.functionTypes.addAll(FunctionManage.NAMES);
        return types;
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    public List<Object> getFunctionTypes() {
        return functionTypes;
    }
}
