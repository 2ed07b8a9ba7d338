/*
 * Builds and reads back control key strings for a dynamic panel, each derived from a form id by
 * adding a fixed prefix. The split method compares the keys currently shown with those derived
 * from the selected rows. It divides the current keys into ones to delete and ones to keep. All
 * members are static and hold no state.
 */
package kd.imsc.dmw.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;

public class DynamicFlexPanelControlProxy {
    public final static String FBASEDATAID = "fbasedataid";
    private static final String MAPPING_PRE = "mapping#";
    private static final String MAPPING_VIEW_INIT = "init#";

    /**
     * Keys in the current list that are absent from the selected list go to the first element
     * (delete) and those present go to the second (keep), in the current list's order. With a null
     * or empty selected list, the first element is the caller's own current list and the second is
     * an empty list.
     */
    public static Tuple<List<String>, List<String>> splitControlKeys(List<String> curControlList, List<String> selectedControlList) {
        if (curControlList != null && !curControlList.isEmpty()) {
            if (selectedControlList != null && !selectedControlList.isEmpty()) {
                List<String> deleteKeyList = new ArrayList<>(curControlList.size());
                List<String> saveKeyList = new ArrayList<>(curControlList.size());
                for (String controlKey : curControlList) {
                    if (!selectedControlList.contains(controlKey)) {
                        deleteKeyList.add(controlKey);
                    } else {
                        saveKeyList.add(controlKey);
                    }
                }
                return Tuple.create(deleteKeyList, saveKeyList);
            } else {
                return Tuple.create(curControlList, new ArrayList<>());
            }
        } else {
            // Both elements are null when the current list is null or empty, so callers must check
            // them before iterating.
            return Tuple.create(null, null);
        }
    }

    /**
     * Each row adds two keys, the label key and then the mapping key, both from the
     * "target_formid" of the row's fbasedataid object. For example, form id "abc" gives
     * "label_abc" and "mapping#abc". A blank form id adds two "" entries. A row whose fbasedataid
     * object is null fails on getString.
     */
    public static List<String> getSelectControlKeys(final DynamicObjectCollection collection) {
        if (collection != null && !collection.isEmpty()) {
            List<String> keyList = new ArrayList<>(collection.size());
            for (DynamicObject target : collection) {
                DynamicObject targetInfoObj = target.getDynamicObject(FBASEDATAID);
                String labelKey = getLabelTemplateKey(targetInfoObj.getString("target_formid"));
                String mappingKey = getMappingTemplateKey(targetInfoObj.getString("target_formid"));
                keyList.add(labelKey);
                keyList.add(mappingKey);
            }
            return keyList;
        } else {
            return new ArrayList<>(1);
        }
    }

    public static String getLabelTemplateKey(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return "";
        } else {
            return String.format("label_%s", formId);
        }
    }

    public static String getMappingTemplateKey(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return "";
        } else {
            return String.format("%s%s", MAPPING_PRE, formId);
        }
    }

    /**
     * Inverse of getMappingTemplateKey: "mapping#abc" gives "abc". Keys without the prefix, such
     * as "label_abc", are returned unchanged.
     */
    public static String getFormIdWithMappingTemplateKey(String templateKey) {
        if (StringUtils.isEmpty(templateKey)) {
            return "";
        } else if (!templateKey.startsWith(MAPPING_PRE)) {
            return templateKey;
        } else {
            return templateKey.replaceFirst(MAPPING_PRE, "");
        }
    }

    /**
     * For example, form id "abc" gives "init#abc". A blank id gives "".
     */
    public static String getFormIdInitEndKey(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return "";
        } else {
            return String.format("%s%s", MAPPING_VIEW_INIT, formId);
        }
    }

}
