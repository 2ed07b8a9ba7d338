// Stand-in for the platform's metadata store, written for this project's callers; not the platform itself.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.AttachmentField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import standin.Meta;
import standin.Prop;

/**
 * A form's or entity's metadata id is its number. The runtime entity metadata lists a field item for each
 * header and entry field of the stand-in's metadata (boolean fields are check boxes, attachment fields
 * attachments); a form's metadata carries its "name" (or its id).
 */
public class MetadataDao {

    public static Object getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(Object id, MetaCategory category) {
        String number = String.valueOf(id);
        if (category == MetaCategory.Form) {
            String name = Meta.json(number).getString("name");
            return new FormMetadata(new LocaleString(name == null ? number : name));
        }
        EntityMetadata metadata = new EntityMetadata();
        addFields(metadata, Meta.type(number).getProperties());
        return metadata;
    }

    private static void addFields(EntityMetadata metadata, Iterable<? extends IDataEntityProperty> properties) {
        for (IDataEntityProperty p : properties) {
            Prop prop = (Prop) p;
            if ("entry".equals(prop.kind())) {
                addFields(metadata, prop.itemType().getProperties());
            } else if (!"id".equals(prop.getName())) {
                Field<Object> field = "boolean".equals(prop.kind()) ? new CheckBoxField()
                        : "attachment".equals(prop.kind()) ? new AttachmentField() : new Field<>();
                field.setKey(prop.getName());
                LocaleString caption = prop.getDisplayName();
                field.setFieldName(caption == null ? null : caption.getLocaleValue());
                metadata.getItems().add(field);
            }
        }
    }
}
