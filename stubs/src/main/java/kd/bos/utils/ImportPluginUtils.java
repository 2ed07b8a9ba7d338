// Stand-in for the platform's import plug-in utilities, written for this project's callers; not the platform itself.
package kd.bos.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.Field;

public class ImportPluginUtils {

    /** The fields an update may match records on: the plain fields (not check boxes, attachments, pictures, ...). */
    public static Set<String> getOverrideFields(List<?> items) {
        Set<String> keys = new LinkedHashSet<>();
        for (Object item : items) {
            if (item.getClass() == Field.class) {
                keys.add(((EntityItem<?>) item).getKey());
            }
        }
        return keys;
    }
}
