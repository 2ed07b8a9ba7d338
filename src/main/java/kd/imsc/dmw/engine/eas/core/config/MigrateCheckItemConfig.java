/*
 * Reads a check item's settings from its DynamicObject: the plugin name, the linked migration
 * object ids, and remote-service details parsed from the "micro" JSON. build fills microMap, while
 * the public constructor leaves it as an empty map. With an empty map the micro getters return
 * null, and getCloudNumber throws a NullPointerException. The ids come from the migration object's
 * semicolon-separated "easobjectid" field.
 */
package kd.imsc.dmw.engine.eas.core.config;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.dmw.utils.StringUtils;

/**
 * 检查项配置
 */
public class MigrateCheckItemConfig extends AbstractObjConfig {

    private Map<String, Object> microMap = new HashMap<String, Object>(16);

    public MigrateCheckItemConfig(DynamicObject obj) {
        super(obj);

    }

    public String getPlugin() {
        return getObj().getString("plugin");
    }

    public String getCloudNumber() {
        return ((String) microMap.get("cloud")).toLowerCase();
    }

    public String getAppNumber() {
        return (String) microMap.get("appid");
    }

    /**
     * Returns an immutable empty list when there is no migration object, and a mutable empty list
     * when "easobjectid" is empty. Otherwise it parses each ";" part as a Long, so "101;102" gives
     * [101, 102]. A trailing ";" is dropped by split, but an empty middle part or a non-numeric
     * part throws NumberFormatException.
     */
    public List<Object> getCheckObjectIds() {
        DynamicObject migObj = getObj().getDynamicObject("migrationobject");
        if (migObj == null) {
            return Collections.emptyList();
        }
        List<Object> iscObjPks = new ArrayList<Object>(16);
        String easObject = migObj.getString("easobjectid");
        if (StringUtils.isEmpty(easObject)) {
            return iscObjPks;
        }
        String[] split = easObject.split(";");
        for (String id : split) {

            iscObjPks.add(Long.valueOf(id));
        }
        return iscObjPks;
    }

    public List<Map<String, Object>> getCustomParams() {
        return (List<Map<String, Object>>) microMap.get("params");
    }

    public String getServiceName() {
        return (String) microMap.get("servicename");
    }

    public String getMethod() {
        return (String) microMap.get("method");
    }


    public static MigrateCheckItemConfig build(DynamicObject obj) {
        MigrateCheckItemConfig migrateCheckItemConfig = new MigrateCheckItemConfig(obj);
        String micro = migrateCheckItemConfig.getObj().getString("micro");
        // When "micro" is empty, microMap stays the empty default.
        if (StringUtils.isNotEmpty(micro)) {
            Map<String, Object> map = JSONObject.parseObject(micro, Map.class);
            migrateCheckItemConfig.setMicroMap(map);
        }
        return migrateCheckItemConfig;
    }

    private void setMicroMap(Map<String, Object> microMap) {
        this.microMap = microMap;
    }


}
