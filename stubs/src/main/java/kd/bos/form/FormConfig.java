// Stand-in for the platform's runtime configuration of a form, written for this project's callers; not the platform itself.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String entityTypeId;

    FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The list form that serves the form's F7 (the stand-in's one list form). */
    public String getF7ListFormId() {
        return "bos_listf7";
    }

    /** Pages of the stand-in open in a new tab. */
    public ShowType getViewShowType() {
        return ShowType.MainNewTabPage;
    }

    /** The stand-in's one list form. */
    public String getListFormId() {
        return "bos_list";
    }

    /** The app the form belongs to (standin.FormService). */
    public String getAppId() {
        return new standin.FormService().getAppId(entityTypeId);
    }

    public String getBizAppNumber() {
        return getAppId();
    }

    /** The form's name (metadata "name", else its id). */
    public LocaleString getCaption() {
        String name = standin.Meta.json(entityTypeId).getString("name");
        return new LocaleString(name == null ? entityTypeId : name);
    }

    /** The entity whose data the form shows. */
    public String getEntityTypeId() {
        return entityTypeId;
    }
}
