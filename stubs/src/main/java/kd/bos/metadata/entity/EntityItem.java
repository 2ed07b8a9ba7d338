// Stand-in for the platform's entity metadata item, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity;

public abstract class EntityItem<T> {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
