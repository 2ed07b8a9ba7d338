// Stand-in internal: the bill parameters kept per form (ParameterReader/ParameterWriter); not the platform itself.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A form's parameters are the fields of metadata "<form>_parameter"; unset ones read as their field's default.
 */
public final class Params {

    private static final Map<String, Map<String, Object>> SAVED = new ConcurrentHashMap<>();

    private Params() {
    }

    public static DynamicObject read(String formId) {
        DynamicObject params = new DynamicObject(Meta.type(formId + "_parameter"));
        SAVED.getOrDefault(formId, new HashMap<>(1)).forEach(params::set);
        return params;
    }

    /** Checks every key against the parameter form before keeping the values. */
    public static void save(String formId, Map<String, Object> values) {
        DynamicObject check = read(formId);
        values.forEach(check::set);
        SAVED.computeIfAbsent(formId, k -> new ConcurrentHashMap<>()).putAll(values);
    }

    static void clear() {
        SAVED.clear();
    }
}
