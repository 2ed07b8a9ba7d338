/*
 * Callback contract with three calls: a step with text and a flag, a failure message, and a
 * success with type, key and value.
 */
package kd.imsc.dmw.helper;

public interface IImportStepListener {
    void step(final String str, final boolean param);
    void fail(final String msg);
    void success(final String type, final String key, final String val);
}
