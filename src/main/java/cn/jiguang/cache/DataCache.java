/*
 * Keeps a size-capped JSON cache of report entries in an app-private file and uploads it to a
 * report URL in chunks. enqueueData hands each batch to one background thread, and processReport
 * appends it to the list in cachedData, which is loaded from the file on first use. With no
 * network, processReport writes everything back; otherwise it splits the list into chunks, adds
 * identity fields, sends each chunk and rewrites the cache from the chunks still pending, based on
 * the response code. sendData posts an array directly, bypassing the cache, and all file writes
 * are serialized on lock.
 */
package cn.jiguang.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.Globals;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.log.Logger;
import cn.jiguang.util.CommonUtils;
import cn.jiguang.file.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataCache {
    /**
     * Table of every log message, JSON key, charset name and host piece used by the class, filled
     * once by the static block and read only by index.
     */
    static final String[] STRINGS;
    static final String tag;
    /**
     * In-memory copy of the cache file's JSON object. It is null until first loaded or after a
     * reset, and every method that changes it also rewrites the file.
     */
    public static JSONObject cachedData;
    /**
     * A single worker thread, so queued report tasks run one at a time in submission order.
     */
    private static ExecutorService executor;
    /**
     * Monitor held by writeCacheFile so concurrent writers cannot interleave output to the same
     * file.
     */
    private static Object lock;
    private static String reportPath;
    /**
     * Report endpoint. It stays empty until setUrl succeeds, and getUrl fills it lazily from the
     * default host.
     */
    private static String url;
    private static String suffix;
    private static final String hostAndPath;

    /**
     * The single object is wrapped in a one-element array, and the empty SDK name means no per-SDK
     * result line is logged later.
     */
    public static void enqueueData(Context context, JSONObject json) {
        enqueueData(context, new JSONArray().put(json), "");
    }

    public static void enqueueData(Context context, JSONObject json, String sdkName) {
        enqueueData(context, new JSONArray().put(json), sdkName);
    }

    public static void enqueueData(Context context, JSONArray array) {
        enqueueData(context, array, "");
    }

    /**
     * A null context or an empty array is logged and dropped without touching the cache. Otherwise
     * the batch becomes a ReportTask on the single-thread executor, so the caller never blocks on
     * I/O or the network.
     */
    public static void enqueueData(Context context, JSONArray array, String sdkName) {
        if (context == null) {
            Logger.debug(tag, STRINGS[44]);
        } else if (array == null || array.length() <= 0) {
            Logger.debug(tag, STRINGS[45]);
        } else {
            executor.execute(new ReportTask(context, array, sdkName));
        }
    }

    /**
     * Empties the STRINGS[47] file, then clears the in-memory cache and its file through
     * resetCache. It then writes the main cache file empty once more.
     */
    public static void clearCache(Context context) {
        Logger.debug(tag, STRINGS[48]);
        writeCacheFile(context, STRINGS[47], null);
        resetCache(context);
        writeCacheFile(context, STRINGS[11], null);
    }

    /**
     * size is the byte count about to be added, and the combined cache is held to 204800 bytes.
     * When size alone reaches that cap, nothing already cached can stay, so the whole cache is
     * reset.
     */
    public static void trimCache(Context context, int size) {
        if (cachedData != null) {
            JSONObject json = cachedData;
            if (size >= 204800) {
                resetCache(context);
                return;
            }
            int length = 0;
            try {
                // If the charset lookup fails, length stays 0 and only the incoming size counts
                // toward the excess.
                length = json.toString().getBytes(STRINGS[13]).length;
            } catch (UnsupportedEncodingException e) {
            }
            // Example: a 200000-byte cache plus size 10000 gives excess 5200, so at least 5200
            // bytes of the oldest entries must go.
            int excess = (length + size) - 204800;
            if (excess > 0) {
                JSONArray list = json.optJSONArray(STRINGS[12]);
                if (list != null && list.length() > 0) {
                    try {
                        // drop entries from the front until the excess size is freed
                        JSONArray kept = new JSONArray();
                        int dropped = 0;
                        int index = 0;
                        // Entries are skipped from the front (oldest) until the bytes counted
                        // reach excess, and every later entry is kept. With excess 300 and entries
                        // of 200, 200 and 200 bytes, the first two are dropped (400 bytes freed)
                        // and the third is kept.
                        while (index < list.length()) {
                            JSONObject item = list.getJSONObject(index);
                            if (item != null) {
                                if (dropped >= excess) {
                                    kept.put(item);
                                }
                                dropped += item.toString().getBytes(STRINGS[13]).length;
                            }
                            index++;
                        }
                        if (kept.length() > 0) {
                            json.put(STRINGS[12], kept);
                        } else {
                            // When nothing survives, the cache becomes null and the file is
                            // written empty rather than keeping an empty list.
                            json = null;
                        }
                        cachedData = json;
                        writeCacheFile(context, STRINGS[11], json);
                    } catch (JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
    }

    /**
     * Sends the array at once on the calling thread, without reading or updating the cache. The
     * callback, which may be null, receives 0 only for HTTP 200 and -1 for bad input, build errors
     * or any other response code.
     */
    public static void sendData(Context context, JSONArray array, ReportCallback callback) {
        Logger.verbose(tag, STRINGS[59]);
        JSONObject json = new JSONObject();
        if (context == null || array == null || array.length() <= 0) {
            Logger.warn(tag, STRINGS[57] + context + STRINGS[58] + array);
            if (callback != null) {
                callback.onResult(-1);
                return;
            }
            return;
        }
        try {
            // This only logs the payload size in bytes; a charset failure skips the log and
            // nothing else.
            Logger.debug(tag, STRINGS[20] + array.toString().getBytes(STRINGS[13]).length);
        } catch (UnsupportedEncodingException e) {
        }
        try {
            json.put(STRINGS[12], array);
        } catch (JSONException e) {
            Logger.debug(tag, STRINGS[24] + e);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            if (!fillReportFields(json, context)) {
                if (callback != null) {
                    callback.onResult(-1);
                }
                return;
            }
        } catch (Exception e) {
            Logger.debug(tag, STRINGS[27] + e);
            if (callback != null) {
                callback.onResult(-1);
            }
            return;
        }
        try {
            // Pretty-printing with indent 1 can throw, so the fallback logs the compact form
            // instead.
            Logger.info(tag, STRINGS[23] + json.toString(1));
        } catch (JSONException e) {
            Logger.info(tag, STRINGS[23] + json.toString());
        }
        int code = ReportSender.send(context, json, true);
        if (callback != null) {
            callback.onResult(code == 200 ? 0 : -1);
        }
    }

    /**
     * Adds the identity fields every upload needs to json in place. It returns false only when the
     * uid is 0 or the app identifier is empty, and a missing app key or empty Globals.reportExtra
     * only logs a warning and leaves that field out.
     */
    private static boolean fillReportFields(JSONObject json, Context context) throws JSONException {
        json.put(STRINGS[3], "");
        long id = CoreSettings.getUid();
        if (id == 0) {
            Logger.error(tag, STRINGS[6]);
            return false;
        }
        json.put(STRINGS[1], id);
        String appId = CommonUtils.getAppIdentifier(context);
        if (StringUtils.isEmpty(appId)) {
            Logger.error(tag, STRINGS[5]);
            return false;
        }
        json.put(STRINGS[8], appId);
        ReportInfo.getInstance().appendTo(json);
        json.put(STRINGS[10], STRINGS[4]);
        String key = CoreSettings.getAppKey();
        if (!StringUtils.isEmpty(key)) {
            json.put(STRINGS[7], key);
        } else {
            Logger.warnAlways(tag, STRINGS[2]);
        }
        if (!StringUtils.isEmpty(Globals.reportExtra)) {
            json.put(STRINGS[0], Globals.reportExtra);
        } else {
            Logger.warnAlways(tag, STRINGS[9]);
        }
        return true;
    }

    /**
     * Turns a bare host into the stored endpoint by adding the STRINGS[17] prefix and the suffix,
     * each only if it is not already present. An empty host returns "" and leaves url unchanged.
     */
    public static String setUrl(String host) {
        if (StringUtils.isEmpty(host)) {
            Logger.warn(tag, STRINGS[16]);
            return "";
        }
        if (!host.startsWith(STRINGS[17])) {
            host = STRINGS[17] + host;
        }
        if (!host.endsWith(suffix)) {
            host = host + suffix;
        }
        url = host;
        Logger.verbose(tag, STRINGS[18] + url);
        return url;
    }

    /**
     * InetAddress.getByName blocks until STRINGS[42] resolves. On success the URL is built from
     * that host plus str; any failure falls back to the configured url.
     */
    public static String buildUrl(String str) {
        try {
            InetAddress.getByName(STRINGS[42]);
            return STRINGS[43] + STRINGS[42] + str;
        } catch (Exception e) {
            return getUrl();
        }
    }

    /**
     * Drops a chunk that needs no resending (sent, or rejected for good) and saves the rest. When
     * it is the last pending chunk, the whole cache is reset instead.
     */
    static void removeChunkAndSave(Context context, JSONObject json, JSONArray chunk, ArrayList<JSONArray> chunks) {
        if (chunks.size() == 1) {
            resetCache(context);
        } else if (chunk != null && chunks.size() > 1) {
            chunks.remove(chunk);
            // The other chunks are flattened back into one entry list in chunk order, skipping
            // non-object items, and stored under the list key of json.
            JSONArray merged = new JSONArray();
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray current = chunks.get(i);
                for (int j = 0; j < current.length(); j++) {
                    if (current.optJSONObject(j) != null) {
                        merged.put(current.optJSONObject(j));
                    }
                }
            }
            try {
                json.put(STRINGS[12], merged);
            } catch (JSONException e) {
            }
            cachedData = json;
            writeCacheFile(context, STRINGS[11], json);
        }
    }

    /**
     * Opens the app-private file by name; getFileName supplies only the label used in log
     * messages. Every failure (bad arguments, missing file, read error, empty content or invalid
     * JSON) is logged and returns null, so callers treat null as no cache.
     */
    public static JSONObject readCacheFile(Context context, String name) {
        if (name == null || name.length() <= 0) {
            Logger.debug(tag, STRINGS[52]);
            return null;
        }
        String fileName = getFileName(name);
        if (context == null) {
            Logger.debug(tag, STRINGS[50] + fileName);
            return null;
        }
        FileInputStream fileInputStream = null;
        byte[] buffer;
        try {
            fileInputStream = context.openFileInput(name);
            // available() sizes the buffer for one read of the whole local file, plus one spare
            // byte.
            buffer = new byte[(fileInputStream.available() + 1)];
            fileInputStream.read(buffer);
        } catch (FileNotFoundException e) {
            Logger.debug(tag, STRINGS[34] + fileName + STRINGS[51] + e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.debug(tag, STRINGS[55] + fileName + STRINGS[56] + e.getMessage());
            return null;
        } finally {
            closeQuietly(fileInputStream);
        }
        try {
            String content = new String(buffer, STRINGS[32]);
            if (StringUtils.isEmpty(content)) {
                Logger.debug(tag, fileName + STRINGS[53]);
                return null;
            }
            return new JSONObject(content);
        } catch (UnsupportedEncodingException e) {
            Logger.debug(tag, STRINGS[30] + fileName + STRINGS[56] + e.getMessage());
            return null;
        } catch (JSONException e) {
            Logger.debug(tag, STRINGS[49] + fileName + STRINGS[54] + e.getMessage());
            return null;
        }
    }

    /**
     * Writes json as text into the app-private file name, replacing earlier content. A null json
     * writes an empty file, which readCacheFile later reports as empty and turns into null.
     */
    public static boolean writeCacheFile(Context context, String name, JSONObject json) {
        if (StringUtils.isEmpty(name)) {
            Logger.debug(tag, STRINGS[36]);
            return false;
        }
        String fileName = getFileName(name);
        if (context == null) {
            Logger.debug(tag, STRINGS[35] + fileName);
            return false;
        }
        synchronized (lock) {
            String content = "";
            if (json != null) {
                content = json.toString();
                if (name.equals(STRINGS[11])) {
                    try {
                        Logger.verbose(tag, STRINGS[38] + json.toString(1));
                    } catch (Exception e) {
                        Logger.debug(tag, STRINGS[33], e);
                    }
                }
            }
            FileOutputStream fos = null;
            try {
                // Mode 0 is Context.MODE_PRIVATE, so the file is truncated and readable only by
                // this app.
                fos = context.openFileOutput(name, 0);
                fos.write(content.getBytes(STRINGS[32]));
                return true;
            } catch (FileNotFoundException e) {
                Logger.debug(tag, STRINGS[34] + fileName + STRINGS[41] + e.getMessage());
                return false;
            } catch (UnsupportedEncodingException e) {
                Logger.debug(tag, STRINGS[30] + fileName + STRINGS[40] + e.getMessage());
                return false;
            } catch (IOException e) {
                Logger.debug(tag, STRINGS[31] + fileName + STRINGS[40] + e.getMessage());
                return false;
            } catch (NullPointerException e) {
                Logger.debug(tag, STRINGS[39] + fileName + STRINGS[37] + e.getMessage());
                return false;
            } finally {
                closeQuietly(fos);
            }
        }
    }

    /**
     * Lazily builds the endpoint from CoreSettings on first use. It can still return "" if the
     * default host is empty.
     */
    static String getUrl() {
        if (StringUtils.isEmpty(url)) {
            setUrl(CoreSettings.getDefaultHost());
        }
        return url;
    }

    /**
     * Clears the in-memory cache before touching the file, so later reads do not reuse stale
     * entries even if the file cannot be emptied.
     */
    private static void resetCache(Context context) {
        cachedData = null;
        if (!writeCacheFile(context, STRINGS[11], null)) {
            try {
                // Deletion is tried only when emptying the file failed. The error log fires when
                // deletion succeeds, recording that the cache was removed rather than emptied.
                if (context.deleteFile(getFileName(STRINGS[11]))) {
                    Logger.error(tag, STRINGS[60] + getFileName(STRINGS[11]));
                }
            } catch (IllegalArgumentException e) {
                Logger.error(tag, STRINGS[61] + e.getMessage());
            } catch (Exception e) {
                Logger.error(tag, STRINGS[61] + e.getMessage());
            }
        }
    }

    /**
     * Maps a file name to one of two labels: STRINGS[64] for the main cache file and STRINGS[63]
     * for any other name. An empty name returns null.
     */
    private static String getFileName(String name) {
        if (StringUtils.isEmpty(name)) {
            Logger.debug(tag, STRINGS[36]);
            return null;
        } else if (name.equals(STRINGS[11])) {
            return STRINGS[64];
        } else {
            return STRINGS[63];
        }
    }

    /**
     * The same host check as buildUrl. A resolvable host yields that host with the standard
     * suffix, and a lookup failure is logged and falls back to getUrl.
     */
    public static String getHostUrl(int i) {
        try {
            InetAddress.getByName(STRINGS[42]);
        } catch (Exception e) {
            Logger.debug(tag, STRINGS[46], e);
            return getUrl();
        }
        return STRINGS[43] + STRINGS[42] + suffix;
    }

    public static String base64Encode(String str) {
        String encoded = null;
        try {
            // Encodes with the platform default charset into URL-safe Base64 ('-' and '_', no line
            // breaks). Any failure, including a null str, logs and returns null.
            encoded = Base64.encodeToString(str.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.error(STRINGS[29], STRINGS[28]);
        }
        return encoded;
    }

    /**
     * Gzips the text bytes fully (close flushes the gzip trailer before the bytes are read) and
     * passes the compressed bytes to CommonUtils.encode. Any failure returns null.
     */
    private static String compressToString(String str) {
        String compressed = null;
        try {
            byte[] bytes = str.getBytes(STRINGS[32]);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            OutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(bytes);
            gzipOutputStream.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            compressed = CommonUtils.encode(data);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressed;
    }

    /**
     * The token is the uid followed directly by a hash over the uid, the hash of the secret and
     * the compressed payload. For uid 123 and hash "ab12", the result is "123ab12". It returns
     * null when the input is empty, the uid is 0 or the hash comes back empty.
     */
    public static String buildSignedToken(String originalJson, int i) {
        if (StringUtils.isEmpty(originalJson)) {
            Logger.debug(tag, STRINGS[15]);
            return null;
        }
        String compressed = compressToString(originalJson);
        long id = CoreSettings.getUid();
        if (id == 0) {
            Logger.debug(tag, STRINGS[14]);
            return null;
        }
        String hash = CommonUtils.hash(id + CommonUtils.hash(CoreSettings.getSecret()) + compressed);
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        return id + "" + hash;
    }

    /**
     * Built like buildSignedToken but without a payload, so it stays the same for a given uid and
     * secret.
     */
    public static String getUniqueId() {
        long id = CoreSettings.getUid();
        if (id == 0) {
            Logger.debug(tag, STRINGS[62]);
            return null;
        }
        String hash = CommonUtils.hash(id + CommonUtils.hash(CoreSettings.getSecret()));
        if (StringUtils.isEmpty(hash)) {
            return null;
        }
        return id + "" + hash;
    }

    /**
     * An empty argument or endpoint always gives false; calling this may also set url through
     * getUrl.
     */
    public static boolean isSameUrl(String str) {
        String url = getUrl();
        return (StringUtils.isEmpty(str) || StringUtils.isEmpty(url)) ? false : str.equals(url);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }

    // walks the entries from the newest to the oldest and groups them into chunks of at most 20480 bytes
    private static ArrayList<JSONArray> splitIntoChunks(JSONArray jsonArrData, int i) {
        // total counts bytes across every entry seen, while chunkSize counts only the chunk being
        // filled.
        int total = 0;
        ArrayList<JSONArray> chunks = new ArrayList<>();
        JSONArray chunk = new JSONArray();
        if (jsonArrData != null && jsonArrData.length() > 0) {
            int chunkSize = 0;
            for (int index = jsonArrData.length() - 1; index >= 0; index--) {
                int size;
                JSONObject item = jsonArrData.optJSONObject(index);
                if (item != null) {
                    try {
                        size = item.toString().getBytes(STRINGS[32]).length;
                        total += size;
                        // Once the running total passes 204800 bytes with more than two entries
                        // still unvisited, the chunk in progress is closed and older entries are
                        // left out. This caps one pass at roughly the same size trimCache keeps.
                        if (total > 204800 && index > 1) {
                            if (index > 1) {
                                chunks.add(chunk);
                                return chunks;
                            }
                            if (index == 1) {
                                chunk.put(item);
                                chunks.add(chunk);
                                return chunks;
                            }
                        }
                        // An entry that would push the current chunk past 20480 bytes starts a new
                        // chunk. Sizes 15000 then 8000 therefore give chunks [15000] and [8000]. A
                        // single entry larger than the limit still gets a chunk of its own.
                        if (chunkSize + size > 20480) {
                            chunks.add(chunk);
                            chunk = new JSONArray();
                            chunk.put(item);
                            chunkSize = size;
                        } else {
                            chunkSize += size;
                            chunk.put(item);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Logger.error(tag, e.getMessage());
                    }
                }
            }
            if (chunk.length() > 0) {
                chunks.add(chunk);
            }
        }
        return chunks;
    }

    /**
     * Rewrites the cache from the pending chunks, flattened in chunk order (newest entries first,
     * as splitIntoChunks built them). With no chunks, resetCache runs first and json is then saved
     * with an empty list.
     */
    private static void saveChunks(Context context, JSONObject json, ArrayList<JSONArray> chunks) {
        JSONArray merged = new JSONArray();
        if (chunks.size() <= 0) {
            resetCache(context);
        } else {
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray current = chunks.get(i);
                for (int j = 0; j < current.length(); j++) {
                    if (current.optJSONObject(j) != null) {
                        merged.put(current.optJSONObject(j));
                    }
                }
            }
        }
        try {
            json.put(STRINGS[12], merged);
        } catch (JSONException e) {
        }
        // json here may already carry the identity fields fillReportFields added, so they are
        // saved in the file with the entries.
        cachedData = json;
        writeCacheFile(context, STRINGS[11], json);
    }

    /**
     * Runs on the executor thread. It merges the new entries into the cached list, then either
     * stores everything offline or sends the list chunk by chunk, with the response code of each
     * chunk deciding what stays cached.
     */
    static void processReport(Context context, JSONArray array, String sdkName) {
        String cacheName = STRINGS[11];
        if (cachedData == null) {
            cachedData = readCacheFile(context, cacheName);
        }
        JSONObject data = cachedData;
        if (data == null) {
            data = new JSONObject();
        }
        JSONArray cachedList = data.optJSONArray(STRINGS[12]);
        if (cachedList == null) {
            cachedList = new JSONArray();
        }
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    // New entries go after the cached ones, so the list stays ordered oldest to
                    // newest before splitting.
                    cachedList.put(array.get(i));
                }
            }
            // store everything in the cache when sending is not possible now
            if (!CommonUtils.isNetworkAvailable(context)) {
                data.put(STRINGS[12], cachedList);
                writeCacheFile(context, STRINGS[11], data);
                return;
            }
        } catch (JSONException e) {
        }
        if (cachedList.length() > 0) {
            // remaining is a separate copy of the chunk list: it shrinks as chunks are removed,
            // while chunks stays fixed for the loop.
            ArrayList<JSONArray> chunks = splitIntoChunks(cachedList, 20480);
            ArrayList<JSONArray> remaining = new ArrayList<>();
            remaining.addAll(chunks);
            try {
                Logger.debug(tag, STRINGS[20] + cachedList.toString().getBytes(STRINGS[13]).length);
            } catch (UnsupportedEncodingException e) {
            }
            Logger.debug(tag, STRINGS[22] + chunks.size() + STRINGS[19]);
            boolean stop = false;
            for (int i = 0; i < chunks.size(); i++) {
                JSONArray chunk = chunks.get(i);
                if (stop) {
                    return;
                }
                if (chunk.length() <= 0) {
                    remaining.remove(chunk);
                } else {
                    try {
                        // The payload's list is replaced by the current chunk alone, so each
                        // request carries only that chunk.
                        data.put(STRINGS[12], chunk);
                    } catch (JSONException e) {
                        Logger.debug(tag, STRINGS[24] + e);
                        removeChunkAndSave(context, data, chunk, remaining);
                        continue;
                    }
                    try {
                        if (!fillReportFields(data, context)) {
                            saveChunks(context, data, remaining);
                            return;
                        }
                    } catch (Exception e) {
                        Logger.debug(tag, STRINGS[27] + e);
                        saveChunks(context, data, remaining);
                        return;
                    }
                    if (data != null) {
                        try {
                            Logger.info(tag, STRINGS[23] + data.toString(1));
                        } catch (JSONException e) {
                            Logger.info(tag, STRINGS[23] + data.toString());
                        }
                    }
                    int code = ReportSender.send(context, data, true);
                    if (!TextUtils.isEmpty(sdkName) && sdkName.equals(SdkType.JANALYTICS.name())) {
                        Logger.debugAlways(tag, sdkName + STRINGS[26] + (code == 200 ? STRINGS[25] : STRINGS[21]));
                    }
                    switch (code) {
                        // Negative codes -2 through -5 drop the chunk like a success, so it is
                        // never retried.
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                            removeChunkAndSave(context, data, chunk, remaining);
                            break;
                        // For -1, 404, 429 and 500, all pending chunks, including this one, are
                        // saved for a later attempt, and the loop moves on to the next chunk.
                        case -1:
                        case 404:
                        case 429:
                        case 500:
                            saveChunks(context, data, remaining);
                            break;
                        case 200:
                            removeChunkAndSave(context, data, chunk, remaining);
                            break;
                        // A 401 clears the whole cache and sets stop, so the next iteration
                        // returns before sending anything more. Any other code leaves the cache as
                        // it is.
                        case 401:
                            resetCache(context);
                            stop = true;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its index modulo 5, from the cycle 63, 81, 12,
        // 73, 110. Index 7 gives 7 % 5 = 2, so its key is 12. Applying the same cycle twice
        // restores the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        // intern() makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        // Entries are decoded position by position, so each STRINGS index matches its place in the
        // encoded list.
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        // STRINGS must be assigned before hostAndPath is built below, because that line reads
        // STRINGS[42].
        STRINGS = strings;
        tag = DataCache.class.getSimpleName();
        url = "";
        reportPath = decode("");
        suffix = decode("");
        hostAndPath = STRINGS[42] + reportPath;
        // The executor and lock are created here, before any static method can run.
        executor = Executors.newSingleThreadExecutor();
        cachedData = null;
        lock = new Object();
    }
}
