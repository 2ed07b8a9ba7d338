// Stand-in for the platform's JSON serialization helper, written for this project's callers; not the platform itself.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * JSON through fastjson, so text written with JSON.toJSONString reads back here.
 */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** A value as Base64 of its JSON. */
    public static String serializeToBase64(Object value) {
        return Base64.getEncoder().encodeToString(JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        return (T) JSON.parse(new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8));
    }
}
