// Stand-in for the platform's field metadata, written for this project's callers; not the platform itself.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

/**
 * A field item: its caption and its features (every stand-in field can be imported).
 */
public class Field<T> extends EntityItem<T> {

    private String fieldName;
    private final FieldFeatures features = new FieldFeatures();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public LocaleString getName() {
        return fieldName == null ? super.getName() : new LocaleString(fieldName);
    }

    public FieldFeatures getFeatures() {
        return features;
    }
}
