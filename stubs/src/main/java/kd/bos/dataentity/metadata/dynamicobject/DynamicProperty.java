// Stand-in for the platform's property of a data object type, written for this project's callers; not the platform itself.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The display name is the caption the metadata gives the field ("captions"), else its key.
 */
public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private LocaleString displayName;

    protected DynamicProperty() {
    }

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
