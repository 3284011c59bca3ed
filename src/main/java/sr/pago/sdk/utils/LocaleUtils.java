package sr.pago.sdk.utils;

/**
 * Device time helpers.
 */
public final class LocaleUtils {

  private LocaleUtils() {
  }

  /**
   * The device's current Unix time in seconds.
   */
  public static long getCurrentTimeStamp() {
    // Integer division drops the milliseconds: 1234567 ms gives 1234.
    return System.currentTimeMillis() / 1000;
  }
}
