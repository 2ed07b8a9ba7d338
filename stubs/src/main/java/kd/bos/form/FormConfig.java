// Stand-in for the platform's runtime configuration of a form, written for this project's callers; not the platform itself.
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;

    FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The entity whose data the form shows. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
