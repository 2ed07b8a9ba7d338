// Stand-in for the platform's HTTP client helper, written for this project's callers; not the platform itself.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Real HTTP calls through java.net.http; the response body is returned as text.
 */
public class HttpClientUtils {

    private static final int TIMEOUT = 10_000;

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, TIMEOUT, TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout, int readTimeout) throws IOException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(readTimeout))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(json == null ? "" : json, StandardCharsets.UTF_8));
        return send(request, header, connectTimeout);
    }

    /** The body's entries become the query string. */
    public static String get(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> e : body == null ? Map.<String, Object>of().entrySet() : body.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
        }
        String target = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
        return send(HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofMillis(TIMEOUT)).GET(), header, TIMEOUT);
    }

    private static String send(HttpRequest.Builder request, Map<String, String> header, int connectTimeout) throws IOException {
        if (header != null) {
            header.forEach(request::header);
        }
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(connectTimeout)).build();
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
