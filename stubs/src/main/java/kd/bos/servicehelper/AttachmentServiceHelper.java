// Stand-in for the platform's attachment service, written for this project's callers; not the platform itself.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Files;

/**
 * The attachments of a bill's attachment panel, kept as bos_attachment rows (bill id as text in finterid, form,
 * panel, name, uid, extension, size, path). An uploaded temp file is moved into the file store. Each attachment
 * reads back as a map with its row id ("attPkId"), "uid", "name", "size", the extension of its name as "type", its
 * path in the file service ("relativeUrl"), a download URL ("url") and "createdate".
 */
public class AttachmentServiceHelper {

    public static final String[] SPECIAL_SYMBOLS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|"};

    private static final String ENTITY = "bos_attachment";

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {
                new QFilter("finterid", "=", String.valueOf(pkId)).and(new QFilter("fbilltype", "=", formId))
                        .and(new QFilter("fattachmentpanel", "=", attachKey))}, "id")) {
            out.add(toMap(row));
        }
        return out;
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
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("finterid", String.valueOf(pkId));
            row.set("fbilltype", formId);
            row.set("fattachmentpanel", attachKey);
            row.set("fattachmentname", name);
            row.set("fuid", String.valueOf(uid));
            row.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "");
            row.set("fattachmentsize", given.get("size") instanceof Number ? ((Number) given.get("size")).longValue() : 0L);
            row.set("ffileid", path);
            row.set("fcreatetime", new Date());
            SaveServiceHelper.save(new DynamicObject[] {row});
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("finterid", "=", String.valueOf(pkId))
                .and(new QFilter("fbilltype", "=", formId)).and(new QFilter("fuid", "=", String.valueOf(uid)))});
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPkId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(attPkId, ENTITY);
        return row == null ? null : new AttachmentDto(row.getString("ffileid"));
    }

    public static String generateUid() {
        return "rc-upload-" + UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> att = new HashMap<>(8);
        String path = row.getString("ffileid");
        att.put("attPkId", row.getPkValue());
        att.put("uid", row.getString("fuid"));
        att.put("name", row.getString("fattachmentname"));
        att.put("size", row.getLong("fattachmentsize"));
        att.put("type", row.getString("fextname"));
        att.put("relativeUrl", path);
        att.put("url", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path="
                + URLEncoder.encode(path, StandardCharsets.UTF_8));
        att.put("createdate", row.getDate("fcreatetime").getTime());
        return att;
    }
}
