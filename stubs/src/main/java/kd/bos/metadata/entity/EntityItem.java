// Stand-in for the platform's entity metadata item, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;

public abstract class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The item's caption (its key when it has none). */
    public LocaleString getName() {
        return new LocaleString(key);
    }
}
