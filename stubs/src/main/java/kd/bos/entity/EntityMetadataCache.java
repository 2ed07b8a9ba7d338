// Stand-in for the platform's metadata cache, written for this project's callers; not the platform itself.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import standin.Meta;

/**
 * Entity types are built from metadata/<id>.json on the classpath.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Meta.type(entity);
    }

    public static MainEntityType getDataEntityTypeNoCache(String entity) {
        return Meta.type(entity);
    }

    public static DataEntityOperations getDataEntityOperations(String entity) {
        return new DataEntityOperations(entity);
    }

    /** The operation's declaration in the entity's metadata ("operations"), or null. */
    public static java.util.Map<String, Object> getDataEntityOperate(String entity, String operationKey) {
        return standin.Ops.declared(entity, operationKey);
    }

    /**
     * Every operation of the entity's metadata as a map: its "key", "type", "name" (by language, from its "name" or
     * key), "permission" and "parameter" as declared.
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        JSONObject operations = Meta.json(entity).getJSONObject("operations");
        for (String key : operations == null ? Collections.<String>emptySet() : operations.keySet()) {
            Map<String, Object> op = new LinkedHashMap<>(operations.getJSONObject(key));
            op.put("key", key);
            op.put("name", new LocaleString(op.containsKey("name") ? op.get("name").toString() : key));
            out.add(op);
        }
        return out;
    }

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
