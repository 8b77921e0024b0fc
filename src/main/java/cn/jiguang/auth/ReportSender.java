/*
 * Background thread started by CrashHandler after a crash. It sends the cached crash records and
 * deletes the cache once delivery reports success. run takes the handler's combined lock, builds
 * the report from the cache and passes itself to DataCache.sendData as the callback. onResult
 * deletes the cache on success.
 */
package cn.jiguang.auth;

import cn.jiguang.cache.DataCache;
import cn.jiguang.cache.ReportCallback;
import cn.jiguang.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportSender extends Thread
  implements ReportCallback
{
  private static final String[] stringTable;
  /**
   * Supplies the shared context and the lock methods.
   */
  final CrashHandler handler;

  ReportSender(CrashHandler handler)
  {
    this.handler = handler;
  }

  /**
   * Code 0 means success; any other code keeps the cache for a later send.
   */
  @Override
  public final void onResult(int code) {
    Logger.warn(stringTable[2], stringTable[3] + code);
    if (code == 0)
      CrashHandler.deleteCache(this.handler.context);
  }

  @Override
  public final void run()
  {
    if (this.handler.context == null)
      Logger.warn(stringTable[2], stringTable[1]);
    else if (this.handler.tryAcquireLock(this.handler.context)) {
      JSONObject report = CrashHandler.buildReportJson(this.handler.context);
      if (report != null) {
        DataCache.sendData(this.handler.context, new JSONArray().put(report), this);
      }
      this.handler.releaseLock();
    } else {
      Logger.debug(stringTable[2], stringTable[0]);
    }
  }

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String paramString)
  {
    // Same scheme as CrashHandler.decode, with its own key cycle.
    char[] arrayOfChar = paramString.toCharArray();
    for (int i = 0; i < arrayOfChar.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 6;
        break;
      case 1:
        key = 63;
        break;
      case 2:
        key = 85;
        break;
      case 3:
        key = 31;
        break;
      default:
        key = 126;
        break;
      }
      arrayOfChar[i] = (char)(key ^ arrayOfChar[i]);
    }
    return new String(arrayOfChar).intern();
  }

  /**
   * Fills the table once at class load.
   */
  static
  {
    String[] arrayOfString = { "", "", "", "" };
    for (int i = 0; i < arrayOfString.length; i++) {
      arrayOfString[i] = decode(arrayOfString[i]);
    }
    stringTable = arrayOfString;
  }
}
