/*
 * Wrappers around the platform HttpClientUtils for JSON POST and GET calls. Each call logs the
 * URL, then logs the response body after passing it through validLog to strip line breaks. A body
 * that contains an app_token or access_token field is never logged. postJsonWithRetry catches
 * exceptions and tries again. xFormEncode and mergeToURL build x-www-form-urlencoded strings and
 * attach them to a URL as a query.
 */
package kd.imsc.dmw.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imsc.dmw.errorcode.DmwBizException;

public class HttpUtils {
    private static final Log logger = LogFactory.getLog(HttpUtils.class);

    public static String postJson(final String url, Map<String, String> header, final String json) throws IOException {
        logger.info("HttpUtils.doPost: url = " + url);
        final String responseStr = HttpClientUtils.postjson(url, header, json);
        // A null response is not logged here, unlike in get, which logs it as the text "null".
        if (responseStr != null && !responseStr.contains("\"app_token\":") && !responseStr.contains("\"access_token\":")) {
            logger.info("HttpUtils.doPost: url = " + url + ",resultObj = " + validLog(responseStr));
        }
        return responseStr;
    }

    public static String get(final String url, Map<String, String> header, final Map<String, Object> body)
        throws IOException {
        logger.info("HttpUtils.get: url = " + url);
        final String responseStr = HttpClientUtils.get(url, header, body);
        if (responseStr == null || (!responseStr.contains("\"app_token\":") && !responseStr.contains("\"access_token\":"))) {
            logger.info("HttpUtils.get: url = " + url + ",resultObj = " + validLog(responseStr == null ? "null" : responseStr));
        }
        return responseStr;
    }

    public static String postJsonWithRetry(final String url, Map<String, String> header, final String json) {
        String responseStr = null;
        // Up to three attempts, each with two 60,000 ms timeout arguments; the loop breaks on the
        // first call that returns without throwing.
        int count = 0;
        logger.info("HttpUtils.doPost: url = " + url);
        while (count < 3) {
            try {
                responseStr = HttpClientUtils.postjson(url, header, json, 60 * 1000, 60 * 1000);
                break;
            } catch (Exception e) {
                // count is zero-based here, so the first failure logs "retry 0".
                logger.info("HttpUtils.doPost:error, retry " + count, e);
            }
            count++;
        }
        if (responseStr != null && !responseStr.contains("\"app_token\":") && !responseStr.contains("\"access_token\":")) {
            logger.info("HttpUtils.doPost: url = " + url + ",resultObj = " + validLog(responseStr));
        }
        // If all three attempts throw, the exceptions are only logged and null is returned.
        return responseStr;
    }

    /**
     * 去除日志内容中的换行等控制字符
     */
    public static String validLog(String logs) {
        List<String> list = new ArrayList<>();
        list.add("%0a");
        list.add("%0b");
        list.add("%0c");
        list.add("%0d");
        list.add("%7f");
        list.add("%08");
        list.add("%0A");
        list.add("%0D");
        list.add("\r");
        list.add("\n");
        // NFKC normalization runs first, so compatibility characters are folded before the removal
        // pass. Only the listed spellings are removed, and replace is case-sensitive, so percent
        // forms outside the list stay, e.g. an uppercase B or C variant.
        String normalize = Normalizer.normalize(logs, Normalizer.Form.NFKC);
        Iterator<String> iterator = list.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            normalize = normalize.replace(str, "");
        }
        return normalize;
    }

    /**
     * 将对象按照x-www-form-urlencoded进行编码
     *
     * @param data
     */
    public static String xFormEncode(Object data) {
        if (data == null) {
            return null;
        }
        // A CharSequence is returned as it is, with no encoding, so the caller must pass an
        // already encoded string.
        if (data instanceof CharSequence) {
            return data.toString();
        }
        if (data instanceof Map) {
            StringBuilder s = new StringBuilder();
            Map<String, Object> params = ((Map<String, Object>)data);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (s.length() > 0) {
                    s.append('&');
                }
                String key = param.getKey();
                s.append(encode(key));
                s.append('=');
                Object v = param.getValue();
                // Null values become empty strings, so a null value is sent as the key followed by
                // "=". Keys and values are encoded with URLEncoder in UTF-8, which turns a space
                // into "+". Example: {a="x y", b=null} gives "a=x+y&b=", with the pairs in the
                // map's iteration order.
                String value = (v == null) ? "" : v.toString();
                s.append(encode(value));
            }
            return s.toString();
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("参数值要求是字符串，但实际上是%s！", "HttpUtil_1", "isc-iscb-util", new Object[0]), data.getClass().getName()));
    }

    private static String encode(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error("change encode UTF-8 error", e);
            throw new DmwBizException("change encode UTF-8 error");
        }
    }

    public static String mergeToURL(String url, String data) {
        if (data == null || data.length() == 0) {
            return url;
        } else {
            return url + '?' + data;
        }
    }
}
