// Stand-in for the platform's parameter writer, written for this project's callers; not the platform itself.
package kd.bos.param;

import java.util.Map;

import standin.Params;

public class ParameterWriter {

    @SuppressWarnings("unchecked")
    public static void saveBillParameter(String formId, Map<String, ?> values) {
        Params.save(formId, (Map<String, Object>) values);
    }
}
