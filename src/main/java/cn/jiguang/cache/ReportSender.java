/*
 * Sends one JSON report as a POST, optionally gzip-compressed and authenticated by DataCache's
 * unique id. Every outcome becomes an int: the HTTP status, or a negative code when no answer was
 * read.
 */
package cn.jiguang.cache;

import android.content.Context;

import cn.jiguang.file.CertTrustManager;
import cn.jiguang.log.Logger;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONObject;

/**
 * POSTs one report to the URL that DataCache holds.
 */
final class ReportSender {

    private static final String TAG = "ReportSender";
    private static final int TIMEOUT = 10 * 1000;

    private ReportSender() {
    }

    /**
     * @return the HTTP status, -1 when the server can't be reached, -2 when there is no identity to send with
     */
    static int send(Context context, JSONObject json, boolean gzip) {
        String uniqueId = DataCache.getUniqueId();
        // Checked before any connection is opened, so a missing identity costs no network use.
        if (uniqueId == null) {
            return -2;
        }
        HttpURLConnection connection = null;
        try {
            // The body is encoded as UTF-8 up front, so the same bytes are written with or without
            // compression.
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(DataCache.getUrl()).openConnection();
            if (connection instanceof HttpsURLConnection) {
                CertTrustManager trustManager = new CertTrustManager();
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[] { trustManager }, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(trustManager);
            }
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The Basic scheme here carries the Base64 of the unique id alone, with no
            // user-and-password pair.
            connection.setRequestProperty("Authorization", "Basic " + DataCache.base64Encode(uniqueId));
            if (gzip) {
                // The header must match the body, so it is set only when the stream below is
                // wrapped in GZIPOutputStream.
                connection.setRequestProperty("Content-Encoding", "gzip");
            }
            OutputStream out = connection.getOutputStream();
            try {
                if (gzip) {
                    out = new GZIPOutputStream(out);
                }
                out.write(body);
            } finally {
                // Closing the gzip stream writes its trailer and closes the connection's stream
                // beneath it; the response is read only after this, so the server gets a complete
                // body.
                out.close();
            }
            HttpResponse response = HttpUtils.readResponse(connection);
            Logger.verbose(TAG, response.getResponseCode() + " "
                    + new String(response.getResponseBody(), StandardCharsets.UTF_8));
            return response.getResponseCode();
        } catch (Exception e) {
            Logger.warn(TAG, "report not sent: " + e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
