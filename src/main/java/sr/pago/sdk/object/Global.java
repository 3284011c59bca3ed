package sr.pago.sdk.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * Static helpers over the SDK's preferences file, plus a singleton holding the last payment's
 * holder and amount. A string key that was never set reads as "pxlNull".
 */
public class Global {

  private static final String PREFERENCES = "srpago_sdk";
  /**
   * Returned instead of null for unset strings. Callers compare against this text, as
   * ControllerReader does for the reader address.
   */
  private static final String NOT_SET = "pxlNull";
  /**
   * Created eagerly, so getInstance never returns null and every caller shares the same holder and
   * amount.
   */
  private static final Global INSTANCE = new Global();

  public String holder;
  public String amount;

  private Global() {
  }

  public static Global getInstance() {
    return INSTANCE;
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  public static String getStringKey(Context context, String key) {
    return preferences(context).getString(key, NOT_SET);
  }

  public static void setStringKey(Context context, String key, String value) {
    // apply writes to disk in the background. A read right after still sees the new value through
    // the same SharedPreferences.
    preferences(context).edit().putString(key, value).apply();
  }

  public static boolean getBooleanPreference(Context context, String key) {
    return preferences(context).getBoolean(key, false);
  }

  public static void setBooleanPreference(Context context, String key, boolean value) {
    preferences(context).edit().putBoolean(key, value).apply();
  }

  public static void clearPreference(Context context, String key) {
    preferences(context).edit().remove(key).apply();
  }

  public static void clearAll(Context context) {
    preferences(context).edit().clear().apply();
  }

  /**
   * Removes what the last payment stored: its token, external transaction and EMV response.
   */
  public static void clearPayment(Context context) {
    preferences(context).edit()
        .remove("transactionToken")
        .remove("externalTransaction")
        .remove("emv")
        .apply();
  }

  public static boolean isInDebugMode(Context context) {
    // True only for builds whose manifest marks them debuggable.
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }
}
