package cn.jiguang.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request: its URL and the request properties to send.
 */
public final class HttpRequest {
    final String url;
    final Map<String, String> properties = new LinkedHashMap<>();

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setRequestProperty(String key, String value) {
        properties.put(key, value);
    }
}
