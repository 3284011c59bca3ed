package sr.pago.sdk.utils;

import android.util.Log;

/**
 * The SDK's log: debug, info and warning lines go to android.util.Log only after
 * {@link #enableLog(boolean)} turned them on; errors are always logged.
 */
public final class Logger {
  private static final String TAG = "Logger";
  /**
   * Static and off by default: until enableLog(true), debug, info and warning lines are dropped
   * process-wide.
   */
  private static boolean enabled;

  private Logger() {
  }

  public static void enableLog(boolean enable) {
    enabled = enable;
  }

  public static void logDebug(String tag, String msg) {
    if (enabled) {
      Log.d(tag, msg);
    }
  }

  public static void infoDebug(String tag, String msg) {
    if (enabled) {
      Log.i(tag, msg);
    }
  }

  public static void logInfo(String tag, String msg) {
    if (enabled) {
      Log.i(tag, msg);
    }
  }

  public static void logWarning(String tag, String msg) {
    if (enabled) {
      Log.w(tag, msg);
    }
  }

  public static void logError(Throwable error) {
    // String.valueOf turns a null message into "null", and the throwable's stack trace is logged
    // with it.
    Log.e(TAG, String.valueOf(error.getMessage()), error);
  }
}
