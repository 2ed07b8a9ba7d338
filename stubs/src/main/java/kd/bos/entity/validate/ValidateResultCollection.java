// Stand-in for the platform's messages of an operation's validators, written for this project's callers; not the platform itself.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import standin.OpInfo;

/**
 * The messages of the validators that have run so far in one operation.
 */
public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateResult(ValidateResult result) {
        results.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    /** The errors among them (warnings aside). */
    public int errorSize() {
        int n = 0;
        for (ValidateResult r : results) {
            for (IOperateInfo info : r.getAllErrorInfo()) {
                n += ((OpInfo) info).isWarning() ? 0 : 1;
            }
        }
        return n;
    }
}
