// Stand-in for the platform's attachment service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import standin.Db;
import standin.Files;

/**
 * The attachments of a bill's attachment panel, kept by form, bill id and panel key. An uploaded temp file is moved
 * into the file store; each attachment gets an id ("attPkId"), its path in the file service ("relativeUrl"), a
 * download URL ("url") and the extension of its name as "type".
 */
public class AttachmentServiceHelper {

    public static final String[] SPECIAL_SYMBOLS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};

    private static final Map<String, List<Map<String, Object>>> PANELS = Files.ATTACHMENTS;

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return new ArrayList<>(PANELS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>()));
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey, boolean withUrl) {
        return getAttachments(formId, pkId, attachKey);
    }

    /** The attachments of each bill that has any, keyed by the bill id's text. */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds, String attachKey, boolean withUrl) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> list = getAttachments(formId, pkId, attachKey);
            if (!list.isEmpty()) {
                out.put(String.valueOf(pkId), list);
            }
        }
        return out;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<?> attachments) {
        List<Map<String, Object>> panel = PANELS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>());
        for (Object item : attachments) {
            Map<?, ?> given = (Map<?, ?>) item;
            String name = String.valueOf(given.get("name"));
            Object uid = given.get("uid") == null ? generateUid() : given.get("uid");
            String url = String.valueOf(given.get("url"));
            String path;
            if (url.contains("tempfile/download.do")) {
                try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                    path = Files.put("/" + formId + "/" + pkId + "/" + uid + "/" + name, in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            } else {
                path = url.contains("path=") ? URLDecoder.decode(url.substring(url.indexOf("path=") + 5), StandardCharsets.UTF_8) : url;
            }
            Map<String, Object> att = new HashMap<>(given.size() + 4);
            given.forEach((k, v) -> att.put(String.valueOf(k), v));
            att.put("uid", uid);
            att.put("attPkId", Db.newId());
            att.put("type", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
            att.put("relativeUrl", path);
            att.put("url", downloadUrl(path));
            att.putIfAbsent("createdate", System.currentTimeMillis());
            panel.add(att);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        PANELS.forEach((k, list) -> {
            if (k.startsWith(formId + "|" + pkId + "|")) {
                list.removeIf(a -> String.valueOf(uid).equals(String.valueOf(a.get("uid"))));
            }
        });
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        for (List<Map<String, Object>> list : PANELS.values()) {
            for (Map<String, Object> a : list) {
                if (String.valueOf(attPkId).equals(String.valueOf(a.get("attPkId")))) {
                    return new AttachmentDto((String) a.get("relativeUrl"));
                }
            }
        }
        return null;
    }

    public static String generateUid() {
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static String downloadUrl(String path) {
        return RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }

    private static String key(String formId, Object pkId, String attachKey) {
        return formId + "|" + pkId + "|" + attachKey;
    }
}
