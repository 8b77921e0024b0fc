/*
 * Performs a GET with the request's properties and ten-second limits. It also reads any
 * connection's answer fully into an HttpResponse, taking the body from the error stream for status
 * 400 and above. Streams are read to their end and closed, and httpGet disconnects only after the
 * body is in memory.
 */
package cn.jiguang.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP helpers on HttpURLConnection.
 */
public final class HttpUtils {

    private static final int TIMEOUT = 10 * 1000;

    private HttpUtils() {
    }

    /** GETs the request's URL. */
    public static HttpResponse httpGet(Context context, HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, String> property : request.properties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
            // The body is read before finally disconnects, so the HttpResponse stays usable after
            // the connection is gone.
            return readResponse(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** The connection's answer; the body is the error stream's when the server answers an error. */
    public static HttpResponse readResponse(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // A missing stream, as when an error answer has no body, becomes an empty array, never
        // null.
        return new HttpResponse(code, in == null ? new byte[0] : readInputStream(in));
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
