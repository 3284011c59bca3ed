package sr.pago.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

/** What a host app does around the SDK in the tests: its manifest meta-data and its sign-in. */
public final class Host {
  private Host() {
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** A manifest meta-data entry of the host app, such as sr_pago_api_url. */
  public static void setMetaData(String key, String value) {
    Context context = context();
    ApplicationInfo info = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
    if (info.metaData == null) {
      info.metaData = new Bundle();
    }
    info.metaData.putString(key, value);
  }

  /** The account row that the host's sign-in stores (README, "Storage schema"). */
  public static void signIn(String token, String expiration, boolean allowBandCards, String allowedMsi) {
    try (SQLiteDatabase db = context().openOrCreateDatabase("srpago_sdk.db", Context.MODE_PRIVATE, null)) {
      db.execSQL("CREATE TABLE IF NOT EXISTS account (token TEXT, token_expiration TEXT, mail TEXT, "
          + "username TEXT, address TEXT, phone TEXT, user TEXT, operator INTEGER NOT NULL DEFAULT 0, "
          + "operator_mail TEXT, allow_band_cards INTEGER NOT NULL DEFAULT 0, allowed_msi TEXT)");
      db.delete("account", null, null);
      ContentValues row = new ContentValues();
      row.put("token", token);
      row.put("token_expiration", expiration);
      row.put("mail", "caja@comercio.mx");
      row.put("username", "Comercio Ejemplo");
      row.put("address", "Av. Reforma 100");
      row.put("phone", "5555555555");
      row.put("user", "1001");
      row.put("allow_band_cards", allowBandCards ? 1 : 0);
      row.put("allowed_msi", allowedMsi);
      db.insert("account", null, row);
    }
  }
}
