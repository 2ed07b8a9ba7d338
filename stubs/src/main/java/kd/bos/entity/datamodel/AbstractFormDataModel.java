// Stand-in for the platform's form data model base, written for this project's callers; not the platform itself.
package kd.bos.entity.datamodel;

/**
 * Extended by the stand-in's form host (kd.bos.mvc.form.FormDataModel).
 */
public abstract class AbstractFormDataModel implements IDataModel {

    /** New entry rows, one for each row of the setter, with its values. */
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter setter);
}
