// Stand-in for the platform's JSON serialization helpers, written for this project's callers; not the platform itself.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * JSON through fastjson, so the text can also be read with com.alibaba.fastjson.JSON.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
