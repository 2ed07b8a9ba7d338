// Stand-in for the platform's validation context of an operation, written for this project's callers; not the platform itself.
package kd.bos.entity.validate;

/**
 * Shared by the validators of one operation.
 */
public class ValidateContext {

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
