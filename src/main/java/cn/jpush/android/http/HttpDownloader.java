/*
 * Downloads content over HTTP GET with retries. getWithRetry sends requests through the library's
 * HttpRequest and HttpUtils, waits a fixed interval between attempts, and returns the last
 * response. downloadBytes runs up to four rounds of readBytes. Each round opens its own
 * HttpURLConnection, waits longer after each failed attempt, and checks the body against the
 * declared Content-Length. All three methods share the static string table built at class load for
 * log tags, header names and values, messages and a system property.
 */
package cn.jpush.android.http;

import android.os.Build;

import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class HttpDownloader {

    /**
     * Filled once by the static initializer below; later code reads it only by fixed index.
     */
    private static final String[] strings;

    // 解码异或混淆的字符串表
    static {
        String[] decoded = new String[20];

        // Each of the 20 entries is decoded on its own, so its key sequence restarts at the first
        // character.
        for (int index = 0; index < decoded.length; index++) {
            String current = "";
            char[] chars = current.toCharArray();
            int k = 0;

            while (k < chars.length) {
                int XORKey;
                char oneChar = chars[k];

                // The key depends on the character's position modulo 5 and repeats every five
                // characters; for example, position 7 gives 7 % 5 = 2, so key 3.
                switch (k % 5)
                {
                    case 0:
                        XORKey = 6;
                        break;
                    case 1:
                        XORKey = 53;
                        break;
                    case 2:
                        XORKey = 3;
                        break;
                    case 3:
                        XORKey = 108;
                        break;
                    default:
                        XORKey = 33;
                        break;
                }

                chars[k] = (char) (XORKey ^ oneChar);

                k++;
            }

            // Interning makes equal decoded entries share one String instance.
            decoded[index] = ((new String(chars)).intern());
        }

        strings = decoded;
    }

    /**
     * In milliseconds; readBytes uses it for both the connect timeout and the read timeout.
     */
    private static final int CONNECT_TIME_OUT = 5 * 1000;
    /**
     * Number of full readBytes rounds, each with its own retries, that downloadBytes attempts.
     */
    private static final int DOWNLOAD_BYTE_ARRAY_COUNT = 4;
    /**
     * Upper bound on the retries getWithRetry performs, whatever the caller asks for.
     */
    private static final int HTTP_GET_TRY_MAX_COUNT = 5;

    /**
     * ----------------------------------------------------------------------------
     * GET 请求，失败时按固定间隔重试
     *
     * @param url              链接
     * @param failedRetryCount 请求失败情况下重试的次数，至多 HTTP_GET_TRY_MAX_COUNT
     * @param waitInterval     每次重试的间隔
     * @return 最后一次请求的响应
     */
    public static HttpResponse getWithRetry(String url, int failedRetryCount, long waitInterval) {

        long retriedWaitInterval = waitInterval;

        Logger.debug(strings[9], strings[19] + url);

        int retryCount = 0;

        HttpResponse response = null;
        // An interval outside 200 to 60000 ms falls back to 2000 ms; for example, 100 or 90000
        // becomes 2000, while 500 is kept.
        if (retriedWaitInterval < 200 || retriedWaitInterval > 60 * 1000) {
            retriedWaitInterval = 2 * 1000;
        }

        do {
            try {
                HttpRequest request = new HttpRequest(url);
                request.setRequestProperty(strings[17], strings[6]);
                request.setRequestProperty(strings[3], strings[10]);

                // Build.VERSION.SDK holds the API level as text. System.setProperty changes a
                // JVM-wide setting, so it affects every later connection in the process.
                if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                    System.setProperty(strings[5], strings[12]);
                }

                // The response is kept even when it is not 200, so the final return hands back the
                // last one received.
                response = HttpUtils.httpGet(null, request);

                int responseCode = response.getResponseCode();

                Logger.verbose(strings[9], strings[4] + responseCode);

                if (200 == responseCode) {
                    return response;
                }

            } catch (Exception e) {
                Logger.logThrowable(strings[9], strings[0], e);
            } catch (AssertionError ae) {
                Logger.warn(strings[9], strings[18] + ae.toString());
            }
            retryCount++;

            // Total attempts are min(failedRetryCount, 5) + 1; for example, 3 gives four requests,
            // while 0 or a negative value gives one.
            if (retryCount > Math.min(failedRetryCount, HTTP_GET_TRY_MAX_COUNT)) {
                break;
            }

            try {
                Thread.sleep(retriedWaitInterval);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying. The last response is returned,
                // which is null if every attempt threw.
                Thread.currentThread().interrupt();
                break;
            }
        } while (true);

        return response;
    }

    /**
     * ----------------------------------------------------------------------------
     * 下载二进制数据
     * <p/>
     * 方案: 1. 设定单个重试一定次数，间隔也增加 2. 整体在重试一定次数
     *
     * @param url				链接
     * @return 二进制数据，失败时为 null
     */
    public static byte[] downloadBytes(String url, int downloadRetryCount, long waitInterval, int downLoadType) {
        byte[] downLoadBytes = null;

        // A round that returns non-null ends the loop. In the worst case there are 4 × (retries +
        // 1) requests.
        for(int index = 0; index < DOWNLOAD_BYTE_ARRAY_COUNT; index++) {
            downLoadBytes = readBytes(url, downloadRetryCount, waitInterval);
            if(downLoadBytes != null) {
                break;
            }
        }

        return downLoadBytes;
    }

    /**
     * ----------------------------------------------------------------------------
     * 读取数据
     *
     * @param url              链接
     * @param failedRetryCount 请求失败情况下重试的次数
     * @param waitInterval     重试间隔基数，逐次递增 比如 failedRetryCount 是2 则等待 2s 和 4s
     * @return 二进制数据，失败时为 null
     */
    private static byte[] readBytes(String url, int failedRetryCount, long waitInterval) {

        int retryMaxCount = failedRetryCount;
        long retriedWaitInterval = waitInterval;
        // A retry count outside 1 to 10 becomes 1.
        if (retryMaxCount <= 0 || retryMaxCount > 10) {
            retryMaxCount = 1;
        }

        if (retriedWaitInterval < 200 || retriedWaitInterval > 60 * 1000) {
            retriedWaitInterval = 2 * 1000;
        }

        Logger.debug(strings[9], strings[1] + url);

        int retryCount = 0;
        byte[] resultBytes = null;
        int responseCode;
        int size;

        // The loop ends only through break after a 200 response; every other outcome either
        // retries or returns null, so the code after the loop sees responseCode and size already
        // assigned.
        do {
            HttpURLConnection connection = null;
            InputStream inStream = null;

            try {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection();
                connection.setConnectTimeout(CONNECT_TIME_OUT);
                connection.setReadTimeout(CONNECT_TIME_OUT);
                connection.setRequestProperty(strings[3], strings[10]);
                connection.addRequestProperty(strings[17], strings[6]);

                if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                    System.setProperty(strings[5], strings[12]);
                }

                // This call sends the request and blocks, within the timeouts, until the status
                // line arrives.
                responseCode = connection.getResponseCode();
                Logger.verbose(strings[9], strings[4] + responseCode);

                if (responseCode == 200) {
                    // getContentLength returns -1 when the length is unknown. In that case the
                    // length check below keeps whatever bytes were read.
                    size = connection.getContentLength();
                    inStream = connection.getInputStream();
                    if (inStream != null) {
                        resultBytes = HttpUtils.readInputStream(inStream);
                    } else {
                        resultBytes = null;
                    }
                    // The finally block still closes the stream and disconnects after this break;
                    // resultBytes is already fully read by then.
                    break;
                }

            } catch (SSLPeerUnverifiedException e) {
                // Peer verification failures are logged and then retried like any other failure.
                Logger.error(strings[9], strings[16]);
            } catch (Exception ed) {
                resultBytes = null;
                Logger.logThrowable(strings[9], strings[0], ed);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ex) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            retryCount++;

            // With retryMaxCount 2 there are three attempts; after the third failure retryCount
            // becomes 3 and the method returns null.
            if (retryCount > retryMaxCount) {
                return null;
            }

            try {
                // The wait grows linearly; with a 2000 ms base it is 2000 ms after the first
                // failure and 4000 ms after the second.
                Thread.sleep(retryCount * retriedWaitInterval);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }

        } while (true);

        if (200 == responseCode) {
            try {
                // A truncated body is rejected; for example, a declared 1000 bytes with 800 read
                // gives null. If resultBytes is null, the resulting exception is caught below and
                // the result is null.
                if ((size != 0) && resultBytes.length < size) {
                    resultBytes = null;
                    Logger.debug(strings[9], strings[13]);
                }

                // A declared length of zero is treated as a failed download.
                if (size == 0) {
                    resultBytes = null;
                    Logger.debug(strings[9], strings[15]);
                }

            } catch (Exception e) {
                Logger.logThrowable(strings[9], strings[2], e);
                resultBytes = null;
            }
        } else if (400 == responseCode) {
            Logger.debug(strings[9], strings[11] + url);
            resultBytes = null;
        } else if (404 == responseCode) {
            Logger.debug(strings[9], strings[7] + url);
            resultBytes = null;
        } else {
            Logger.debug(strings[9], strings[14] + responseCode + strings[8] + url);
            resultBytes = null;
        }

        return resultBytes;
    }
}
