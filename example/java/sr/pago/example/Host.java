package sr.pago.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.R;

/**
 * What a host app (and its customer) does around the SDK under Robolectric: its manifest meta-data,
 * the account row its sign-in stores, the customer signing, and waiting while the SDK works.
 */
public final class Host {
  private Host() {
  }

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  /** A manifest meta-data entry of the host app, such as sr_pago_api_url. */
  public static void setMetaData(String key, String value) {
    // This changes the installed package info, so a later getApplicationInfo with GET_META_DATA
    // sees the entry. metaData is null until the first entry.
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
    // The table is made with the SDK's columns when missing. Deleting first leaves at most one
    // account row.
    try (SQLiteDatabase db = context().openOrCreateDatabase("srpago_sdk.db", Context.MODE_PRIVATE, null)) {
      db.execSQL("CREATE TABLE IF NOT EXISTS account (token TEXT, token_expiration TEXT, mail TEXT, "
          + "username TEXT, address TEXT, phone TEXT, user TEXT, operator INTEGER NOT NULL DEFAULT 0, "
          + "operator_mail TEXT, allow_band_cards INTEGER NOT NULL DEFAULT 0, allowed_msi TEXT)");
      db.delete("account", null, null);
      ContentValues row = new ContentValues();
      row.put("token", token);
      // The format is "yyyy-MM-dd HH:mm:ss", as ExampleHost passes it.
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

  /** The customer draws a zigzag over the given share of the signature pad, with the given turns. */
  public static void sign(Activity activity, float share, int turns) {
    SignaturePad pad = activity.findViewById(R.id.signature_pad);
    // Strokes stay inside that share of the pad, offset 4 px from its corner.
    float width = pad.getWidth() * share;
    float height = pad.getHeight() * share;
    // Each turn is one leg of 8 points. With 12 turns there are 96 points: 97 events, DOWN then 95
    // MOVEs then UP, 15 ms apart. turns must be at least 1, or x becomes NaN.
    int points = turns * 8;
    long time = SystemClock.uptimeMillis();
    for (int i = 0; i <= points; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      // rise climbs 0, 1/8 … 7/8 on even legs and falls 1, 7/8 … 1/8 on odd ones.
      float rise = (i / 8 % 2 == 0 ? i % 8 : 8 - i % 8) / 8f;
      MotionEvent event = MotionEvent.obtain(time, time + 15L * i, action, 4 + width * i / points, 4 + height * rise, 0);
      pad.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /** Presses OK on the signature screen and waits until it closes or the signature handler has answered. */
  public static void pressOk(Activity activity) throws InterruptedException {
    activity.findViewById(R.id.signature_btnOk).performClick();
    SignaturePad pad = activity.findViewById(R.id.signature_pad);
    await(() -> activity.isFinishing() || pad.isEmpty());
  }

  /** Runs the main looper (its clock too) while background work goes on, until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    // Each round moves the main looper's clock 100 ms and sleeps 50 ms for background threads. 200
    // rounds make 20 s of looper time.
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    // The condition is checked once more, so one met in the last round still passes.
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }
}
