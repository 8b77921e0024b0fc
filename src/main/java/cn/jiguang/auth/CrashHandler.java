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
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CrashHandler
  implements Thread.UncaughtExceptionHandler
{
  private static final String[] stringTable;
  private static CrashHandler instance;
  Context context;
  private FileLock fileLock;
  private Lock threadLock = new ReentrantLock();

  private Thread.UncaughtExceptionHandler defaultHandler = null;

  public boolean enabled = true;

  private CrashHandler()
  {
  }

  public static CrashHandler getInstance()
  {
    return instance;
  }

  private JSONArray appendCrashRecord(Context paramContext, JSONArray paramJSONArray, Throwable paramThrowable, String paramString)
  {
    StringWriter localStringWriter = new StringWriter();
    paramThrowable.printStackTrace(new PrintWriter(localStringWriter));
    String str = localStringWriter.toString();

    if (paramJSONArray == null) {
      paramJSONArray = new JSONArray();
    }

    paramString = paramString + paramThrowable.toString();
    try {
      String[] arrayOfString = paramString.split("");
      if (arrayOfString.length > 1)
      {
        for (int i = arrayOfString.length - 1; i >= 0; i--) {
          if ((arrayOfString[i].endsWith(stringTable[4])) || (arrayOfString[i].endsWith(stringTable[1])))
          {
            paramString = arrayOfString[i];
            break;
          }
        }
      }
    } catch (NullPointerException|PatternSyntaxException localRuntimeException) {
    }
    try {
      JSONObject localJSONObject;
      int j;
      // Look for an existing record with the same stack trace.
      for (j = 0; ; j++) {
        if (j >= paramJSONArray.length())
        {
          j = 0;
          localJSONObject = null;
          break;
        }
        localJSONObject = paramJSONArray.optJSONObject(j);

        if ((localJSONObject != null) && (str.equals(localJSONObject.getString(stringTable[0]))))
        {
          int k = localJSONObject.getInt(stringTable[9]) + 1;

          localJSONObject.put(stringTable[9], k);
          localJSONObject.put(stringTable[3], CoreSettings.getTimestamp());
          break;
        }
      }

      if (localJSONObject != null) {
        // Move the updated record to the end of the list.
        paramJSONArray = removeAt(paramJSONArray, j);
        paramJSONArray.put(localJSONObject);
        return paramJSONArray;
      }

      localJSONObject = new JSONObject();
      localJSONObject.put(stringTable[3], CoreSettings.getTimestamp());
      localJSONObject.put(stringTable[0], str);
      localJSONObject.put(stringTable[8], paramString);
      localJSONObject.put(stringTable[9], 1);

      if ((this.context != null) || (paramContext != null))
      {
        localJSONObject.put(stringTable[7], ContextUtils.describe(paramContext));
      }
      if (this.context != null)
      {
        PackageInfo localPackageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 1);
        if (localPackageInfo != null) {
          String str1 = localPackageInfo.versionName == null ? stringTable[5] : localPackageInfo.versionName;

          String str2 = "" + localPackageInfo.versionCode;

          localJSONObject.put(stringTable[6], str1);
          localJSONObject.put(stringTable[2], str2);
        }

      }

      paramJSONArray.put(localJSONObject);
      return paramJSONArray;
    } catch (JSONException|PackageManager.NameNotFoundException localException) {
    }
    return paramJSONArray;
  }

  private static JSONArray removeAt(JSONArray paramJSONArray, int paramInt) {
    if (paramJSONArray == null) {
      return null;
    }
    JSONArray localJSONArray = new JSONArray();
    for (int i = 0; i < paramJSONArray.length(); i++) {
      if (i != paramInt) {
        try
        {
          localJSONArray.put(paramJSONArray.get(i));
        }
        catch (JSONException localJSONException)
        {
        }
      }
    }
    return localJSONArray;
  }

  public static void handleAction(Context paramContext, String paramString1, String paramString2) {
    Logger.debug(stringTable[18], stringTable[25] + paramString1 + stringTable[24] + paramString2);

    if (StringUtils.isEmpty(paramString1)) {
      Logger.debug(stringTable[18], stringTable[20]);
    }
    else if (paramString1.equals(stringTable[14]))
    {
      CrashHandler localCrashHandler = instance;
      if (paramContext == null) {
        Logger.warn(stringTable[18], stringTable[22]);
      } else if (CoreSettings.isReportEnabled())
      {
        if (localCrashHandler.tryAcquireLock(paramContext)) {
          JSONObject localJSONObject = buildReportJson(paramContext);
          if (localJSONObject != null) {
            DataCache.sendData(paramContext, new JSONArray().put(localJSONObject), null);
            deleteCache(paramContext);
          }
          localCrashHandler.releaseLock();
        } else {
          Logger.debug(stringTable[18], stringTable[23]);
        }
      }
    }
    else
      Logger.warn(stringTable[18], stringTable[21]);
  }

  private static void writeCache(Context paramContext, JSONArray paramJSONArray)
  {
    String str = paramJSONArray.toString();
    if ((str != null) && (str.length() > 0) && (paramContext != null))
    {
      FileOutputStream localFileOutputStream = null;
      try {
        localFileOutputStream = paramContext.openFileOutput(stringTable[19], 0);
        localFileOutputStream.write(str.getBytes());
        localFileOutputStream.flush();
      } catch (FileNotFoundException localFileNotFoundException) {
      }
      catch (IOException localIOException)
      {
        Logger.logThrowable(stringTable[18], stringTable[19], localIOException);
      }
      finally {
        DataCache.closeQuietly(localFileOutputStream);
      }
    }
  }

  final void releaseLock()
  {
    if (this.fileLock != null) {
      try {
        this.fileLock.release();
        this.fileLock.channel().close();
      } catch (IOException localIOException) {
      }
    }
    this.threadLock.unlock();
  }

  public static void deleteCache(Context paramContext) {
    if (paramContext == null) {
      Logger.warn(stringTable[18], stringTable[26]);
    } else {
      File localFile = new File(paramContext.getFilesDir(), stringTable[19]);
      if (localFile.exists())
        localFile.delete();
    }
  }

  public static JSONObject buildReportJson(Context paramContext)
  {
    JSONArray localJSONArray = loadCache(paramContext);
    if (localJSONArray == null) {
      return null;
    }

    JSONObject localJSONObject = new JSONObject();
    try {
      localJSONObject.put(stringTable[15], localJSONArray);
      localJSONObject.put(stringTable[11], CoreSettings.getUid());
      localJSONObject.put(stringTable[13], stringTable[14]);
      localJSONObject.put(stringTable[10], ContextUtils.describe(paramContext));
      Map<String, String> localMap = ExtraInfo.collect(paramContext);
      JSONObject localJSONObject1 = new JSONObject(localMap);
      if (localJSONObject1.length() > 0)
        localJSONObject.put(stringTable[12], localJSONObject1);
    }
    catch (JSONException localJSONException) {
    }
    catch (Exception localException) {
    }
    return localJSONObject;
  }

  private static JSONArray loadCache(Context paramContext) {
    JSONArray localJSONArray = null;
    File localFile = new File(paramContext.getFilesDir(), stringTable[19]);
    if (localFile.exists()) {
      FileInputStream localFileInputStream = null;
      try {
        localFileInputStream = paramContext.openFileInput(stringTable[19]);
        byte[] arrayOfByte = new byte[1024];
        StringBuffer localStringBuffer = new StringBuffer();
        int i;
        while ((i = localFileInputStream.read(arrayOfByte)) != -1) {
          String str = new String(arrayOfByte, 0, i);
          localStringBuffer.append(str);
        }

        if (localStringBuffer.toString().length() > 0)
          localJSONArray = new JSONArray(localStringBuffer.toString());
      } catch (Exception localException) {
        localException.printStackTrace();
      }
      finally {
        if (localFileInputStream != null) {
          try {
            localFileInputStream.close();
          } catch (IOException localIOException) {
            localIOException.printStackTrace();
          }
        }
      }
    }
    return localJSONArray;
  }

  final boolean tryAcquireLock(Context paramContext)
  {
    if (paramContext == null) {
      Logger.warn(stringTable[18], stringTable[28]);
    }
    else if (this.threadLock.tryLock()) {
      try {
        FileOutputStream localFileOutputStream = paramContext.openFileOutput(stringTable[27], 0);
        this.fileLock = localFileOutputStream.getChannel().tryLock();
        if (this.fileLock != null)
          return true;
        localFileOutputStream.close();
      }
      catch (IOException localIOException)
      {
      }
      // The caller only releases after success, so give the thread lock back here.
      this.threadLock.unlock();
    }
    return false;
  }

  public final void install(Context paramContext) {
    this.context = paramContext;
    if (this.defaultHandler == null) {
      this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public final void enable(Context paramContext) {
    this.context = paramContext;
    this.enabled = true;
  }

  public final void disable(Context paramContext) {
    this.context = paramContext;
    this.enabled = false;
  }

  @Override
  public final void uncaughtException(Thread paramThread, Throwable paramThrowable) {
    if (this.enabled) {
      Logger.debug(stringTable[18], stringTable[16]);
      Context localContext = this.context;
      JSONArray localJSONArray = loadCache(localContext);
      localJSONArray = appendCrashRecord(localContext, localJSONArray, paramThrowable, "");

      deleteCache(this.context);
      writeCache(this.context, localJSONArray);
      ReportSender localReportSender = new ReportSender(this);
      localReportSender.start();
      try {
        // Give the report a short time to be sent before the process dies.
        localReportSender.join(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
      }
    }
    else {
      Logger.debug(stringTable[18], stringTable[17]);
    }

    if (this.defaultHandler != this)
      this.defaultHandler.uncaughtException(paramThread, paramThrowable);
    throw new RuntimeException(paramThrowable);
  }

  // Strings are stored XOR-masked; this restores them.
  private static String decode(String paramString)
  {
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
