// Stand-in for the platform's parameter reader, written for this project's callers; not the platform itself.
package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Params;

public class ParameterReader {

    /** The bill parameters of a form as saved by ParameterWriter (metadata "<form>_parameter"). */
    public static DynamicObject getBillParameter(String formId) {
        return Params.read(formId);
    }
}
