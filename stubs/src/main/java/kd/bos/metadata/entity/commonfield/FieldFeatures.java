// Stand-in for the platform's field features, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity.commonfield;

public class FieldFeatures {

    public boolean isImportable() {
        return true;
    }
}
