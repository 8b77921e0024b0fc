/*
 * Records uncaught exceptions into a JSON array kept in a private app file, and sends that file as
 * a report. install makes this singleton the default uncaught-exception handler and keeps the
 * previous one. On a crash, uncaughtException loads the cache, merges the new crash through
 * appendCrashRecord, rewrites the file, then starts a ReportSender thread and waits up to two
 * seconds for it. Every sender (handleAction here, or ReportSender) must first get true from
 * tryAcquireLock and must then call releaseLock, so only one of them reads the cache at a time.
 * ReportSender shares the instance's context field and its lock methods.
 */
package cn.jiguang.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.jiguang.cache.DataCache;
import cn.jiguang.core.data.CoreSettings;
import cn.jiguang.file.ContextUtils;
import cn.jiguang.file.StringUtils;
import cn.jiguang.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  /**
   * Strings indexed by position throughout the class, used as JSON keys, file names and log text;
   * filled once by the static initializer.
   */
  private static final String[] stringTable;
  /**
   * Created in the static initializer, so getInstance returns it as soon as the class is loaded.
   */
  private static CrashHandler instance;
  /**
   * Set by install, enable and disable and read by ReportSender; null until one of them runs.
   */
  Context context;
  /**
   * Held from a successful tryAcquireLock until releaseLock, which also closes its channel.
   */
  private FileLock fileLock;
  /**
   * Serializes lockers inside this process, since a second overlapping FileChannel.tryLock from
   * the same JVM throws OverlappingFileLockException instead of returning null.
   */
  private Lock threadLock = new ReentrantLock();

  /**
   * Captured only on the first install, so a repeated install can't store this instance as its own
   * fallback.
   */
  private Thread.UncaughtExceptionHandler defaultHandler = null;

  /**
   * When false, uncaughtException records nothing and only forwards the throwable.
   */
  public boolean enabled = true;

  private CrashHandler()
  {
  }

  public static CrashHandler getInstance()
  {
    return instance;
  }

  /**
   * Merges one throwable into records. If its printed stack trace matches an existing record, that
   * record's counter and timestamp are updated and it moves to the end. Otherwise a new record is
   * appended with the trace, message, count 1, context description and app version. On a JSON or
   * package-lookup failure it returns records as they stood.
   */
  private JSONArray appendCrashRecord(Context context, JSONArray records, Throwable throwable, String message)
  {
    StringWriter stackTraceWriter = new StringWriter();
    throwable.printStackTrace(new PrintWriter(stackTraceWriter));
    String stackTrace = stackTraceWriter.toString();

    // A missing cache starts an empty list.
    if (records == null) {
      records = new JSONArray();
    }

    // When the split yields more than one part, the message becomes the last part ending with
    // either of two table suffixes; otherwise the full text stays.
    message = message + throwable.toString();
    try {
      String[] parts = message.split("");
      if (parts.length > 1)
      {
        for (int i = parts.length - 1; i >= 0; i--) {
          if ((parts[i].endsWith(stringTable[4])) || (parts[i].endsWith(stringTable[1])))
          {
            message = parts[i];
            break;
          }
        }
      }
    } catch (NullPointerException|PatternSyntaxException localRuntimeException) {
    }
    try {
      JSONObject record;
      int index;
      // Look for an existing record with the same stack trace.
      for (index = 0; ; index++) {
        // Reaching the end without a match leaves record null, which selects the new-record branch
        // below.
        if (index >= records.length())
        {
          index = 0;
          record = null;
          break;
        }
        record = records.optJSONObject(index);

        // The key is the whole printed stack trace, so the same exception reached from another
        // call path becomes a separate record.
        if ((record != null) && (stackTrace.equals(record.getString(stringTable[0]))))
        {
          record.put(stringTable[9], record.getInt(stringTable[9]) + 1);
          record.put(stringTable[3], CoreSettings.getTimestamp());
          break;
        }
      }

      if (record != null) {
        // Move the updated record to the end of the list.
        records = removeAt(records, index);
        records.put(record);
        return records;
      }

      record = new JSONObject();
      record.put(stringTable[3], CoreSettings.getTimestamp());
      record.put(stringTable[0], stackTrace);
      record.put(stringTable[8], message);
      record.put(stringTable[9], 1);

      if ((this.context != null) || (context != null))
      {
        record.put(stringTable[7], ContextUtils.describe(context));
      }
      if (this.context != null)
      {
        // An unknown package throws NameNotFoundException, caught below, so the new record is
        // never appended.
        PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
          String versionName = packageInfo.versionName == null ? stringTable[5] : packageInfo.versionName;

          String versionCode = "" + packageInfo.versionCode;

          record.put(stringTable[6], versionName);
          record.put(stringTable[2], versionCode);
        }

      }

      records.put(record);
      return records;
    } catch (JSONException|PackageManager.NameNotFoundException localException) {
    }
    return records;
  }

  /**
   * Builds a new array without the element at position; a position outside 0..length-1 gives a
   * plain copy, and null gives null.
   */
  private static JSONArray removeAt(JSONArray array, int position) {
    if (array == null) {
      return null;
    }
    JSONArray result = new JSONArray();
    for (int i = 0; i < array.length(); i++) {
      if (i != position) {
        try
        {
          result.put(array.get(i));
        }
        catch (JSONException localJSONException)
        {
        }
      }
    }
    return result;
  }

  /**
   * Sends the cached report only when action equals one table entry, context is non-null and
   * CoreSettings allows reporting; an empty or unknown action is only logged.
   */
  public static void handleAction(Context context, String action, String extra) {
    Logger.debug(stringTable[18], stringTable[25] + action + stringTable[24] + extra);

    if (StringUtils.isEmpty(action)) {
      Logger.debug(stringTable[18], stringTable[20]);
    }
    else if (action.equals(stringTable[14]))
    {
      if (context == null) {
        Logger.warn(stringTable[18], stringTable[22]);
      } else if (CoreSettings.isReportEnabled())
      {
        // The cache is deleted as soon as sendData returns, with no callback, unlike ReportSender,
        // which waits for a success code.
        if (instance.tryAcquireLock(context)) {
          JSONObject report = buildReportJson(context);
          if (report != null) {
            DataCache.sendData(context, new JSONArray().put(report), null);
            deleteCache(context);
          }
          instance.releaseLock();
        } else {
          Logger.debug(stringTable[18], stringTable[23]);
        }
      }
    }
    else
      Logger.warn(stringTable[18], stringTable[21]);
  }

  /**
   * Replaces the cache file with the array's JSON text; nothing is written for a null context or
   * empty text.
   */
  private static void writeCache(Context context, JSONArray records)
  {
    String content = records.toString();
    if ((content != null) && (content.length() > 0) && (context != null))
    {
      FileOutputStream out = null;
      try {
        out = context.openFileOutput(stringTable[19], Context.MODE_PRIVATE);
        out.write(content.getBytes());
        out.flush();
      } catch (FileNotFoundException localFileNotFoundException) {
      }
      catch (IOException localIOException)
      {
        Logger.logThrowable(stringTable[18], stringTable[19], localIOException);
      }
      finally {
        DataCache.closeQuietly(out);
      }
    }
  }

  final void releaseLock()
  {
    // Precondition: the thread lock must be held. Unlocking a ReentrantLock the thread doesn't own
    // throws IllegalMonitorStateException.
    if (this.fileLock != null) {
      try {
        this.fileLock.release();
        this.fileLock.channel().close();
      } catch (IOException localIOException) {
      }
    }
    this.threadLock.unlock();
  }

  /**
   * Removes the cache file from the app's files directory if present; the result of delete is
   * ignored.
   */
  public static void deleteCache(Context context) {
    if (context == null) {
      Logger.warn(stringTable[18], stringTable[26]);
    } else {
      File cacheFile = new File(context.getFilesDir(), stringTable[19]);
      if (cacheFile.exists())
        cacheFile.delete();
    }
  }

  /**
   * Wraps the cached records with the uid, a fixed type value, the context description and extra
   * info; returns null when there is no cache. Any exception while filling it is swallowed, so a
   * partly filled object can come back.
   */
  public static JSONObject buildReportJson(Context context)
  {
    JSONArray records = loadCache(context);
    if (records == null) {
      return null;
    }

    JSONObject report = new JSONObject();
    try {
      report.put(stringTable[15], records);
      report.put(stringTable[11], CoreSettings.getUid());
      report.put(stringTable[13], stringTable[14]);
      report.put(stringTable[10], ContextUtils.describe(context));
      JSONObject extras = new JSONObject(ExtraInfo.collect(context));
      if (extras.length() > 0)
        report.put(stringTable[12], extras);
    }
    catch (JSONException localJSONException) {
    }
    catch (Exception localException) {
    }
    return report;
  }

  /**
   * Reads the whole cache file in 1024-byte chunks and parses it as a JSON array. A missing, empty
   * or unparsable file gives null. The context must be non-null.
   */
  private static JSONArray loadCache(Context context) {
    JSONArray records = null;
    File cacheFile = new File(context.getFilesDir(), stringTable[19]);
    if (cacheFile.exists()) {
      FileInputStream in = null;
      try {
        in = context.openFileInput(stringTable[19]);
        byte[] buffer = new byte[1024];
        StringBuffer content = new StringBuffer();
        int count;
        while ((count = in.read(buffer)) != -1) {
          content.append(new String(buffer, 0, count));
        }

        if (content.toString().length() > 0)
          records = new JSONArray(content.toString());
      } catch (Exception localException) {
        localException.printStackTrace();
      }
      finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException localIOException) {
            localIOException.printStackTrace();
          }
        }
      }
    }
    return records;
  }

  /**
   * Non-blocking: takes the thread lock, then a file lock on a separate lock file. It returns true
   * only when both are held. On any failure it returns false with the thread lock given back.
   */
  final boolean tryAcquireLock(Context context)
  {
    if (context == null) {
      Logger.warn(stringTable[18], stringTable[28]);
    }
    else if (this.threadLock.tryLock()) {
      try {
        FileOutputStream lockStream = context.openFileOutput(stringTable[27], Context.MODE_PRIVATE);
        // Returns null when another process holds the file lock.
        this.fileLock = lockStream.getChannel().tryLock();
        if (this.fileLock != null)
          return true;
        lockStream.close();
      }
      catch (IOException localIOException)
      {
      }
      // The caller only releases after success, so give the thread lock back here.
      this.threadLock.unlock();
    }
    return false;
  }

  /**
   * Stores the context and routes every thread's uncaught exceptions here.
   */
  public final void install(Context context) {
    this.context = context;
    if (this.defaultHandler == null) {
      this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  /**
   * Also replaces the stored context.
   */
  public final void enable(Context context) {
    this.context = context;
    this.enabled = true;
  }

  public final void disable(Context context) {
    this.context = context;
    this.enabled = false;
  }

  @Override
  public final void uncaughtException(Thread thread, Throwable throwable) {
    if (this.enabled) {
      Logger.debug(stringTable[18], stringTable[16]);
      JSONArray records = loadCache(this.context);
      records = appendCrashRecord(this.context, records, throwable, "");

      // Deleting first makes the file hold only the merged array.
      deleteCache(this.context);
      writeCache(this.context, records);
      ReportSender reportSender = new ReportSender(this);
      reportSender.start();
      try {
        // Give the report a short time to be sent before the process dies.
        reportSender.join(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }
    }
    else {
      Logger.debug(stringTable[18], stringTable[17]);
    }

    // Hands the throwable to the previous handler, then rethrows it wrapped.
    if (this.defaultHandler != this)
      this.defaultHandler.uncaughtException(thread, throwable);
    throw new RuntimeException(throwable);
  }

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String paramString)
  {
    // The key cycles with period five over the character index, so applying decode twice returns
    // the input; interning lets equal results share one instance.
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 85;
        break;
      case 1:
        key = 44;
        break;
      case 2:
        key = 51;
        break;
      case 3:
        key = 19;
        break;
      default:
        key = 65;
        break;
      }
      arrayOfChar[i] = (char)(key ^ arrayOfChar[i]);
    }
    return new String(arrayOfChar).intern();
  }

  /**
   * Fills stringTable before creating the instance, so every code path sees the table filled.
   */
  static
  {
    String[] arrayOfString = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = decode(arrayOfString[i]);
    }
    stringTable = arrayOfString;
    instance = new CrashHandler();
  }
}
