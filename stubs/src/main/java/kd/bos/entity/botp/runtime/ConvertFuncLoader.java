// Stand-in for the platform's loader of business-cloud formula functions, written for this project's callers; not the platform itself.
package kd.bos.entity.botp.runtime;

import kd.bos.entity.function.FunctionTypes;

/**
 * The stand-in has no business clouds, so they add no functions.
 */
public class ConvertFuncLoader {

    public static FunctionTypes loadBizCloudFuncTypes() {
        return new FunctionTypes();
    }
}
