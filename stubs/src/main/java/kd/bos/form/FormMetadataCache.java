// Stand-in for the platform's form metadata cache, written for this project's callers; not the platform itself.
package kd.bos.form;

import standin.Meta;

public class FormMetadataCache {

    /** A form with a table shows its own entity; a form without one names it as "entity" in its metadata. */
    public static FormConfig getFormConfig(String formId) {
        String entity = Meta.json(formId).getString("entity");
        return new FormConfig(entity != null ? entity : formId);
    }
}
