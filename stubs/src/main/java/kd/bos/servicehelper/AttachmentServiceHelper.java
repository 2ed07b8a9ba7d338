// Stand-in for the platform's attachment service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attachments of a bill's attachment panel, kept by form, bill id and panel key.
 */
public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>(PANELS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>()));
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        PANELS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>()).addAll(attachments);
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }
}
