// Stand-in for the platform's form metadata cache, written for this project's callers; not the platform itself.
package kd.bos.form;

public class FormMetadataCache {

    /** A bill or basedata form shows the entity of its own id. */
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
