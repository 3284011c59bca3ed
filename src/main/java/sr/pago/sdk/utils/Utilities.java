package sr.pago.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;

import sr.pago.sdk.connection.Encryptor;

/**
 * Card-data encryption for single fields and a shortcut to the app's system settings.
 */
public final class Utilities {

  /**
   * Only static helpers; no instance is ever made.
   */
  private Utilities() {
  }

  /**
   * Encrypts a sensitive card field (the security code) with the payment server's RSA public key,
   * the same key that protects each payment's AES key, so only the server can read it. The result
   * is Base64 without whitespace. The debug flag is not used: one key serves both modes.
   */
  public static String encrypt(byte[] data, boolean debug) throws Exception {
    // The bytes are read as UTF-8 text because the encryptor takes a string.
    String plain = new String(data, StandardCharsets.UTF_8);
    // All whitespace, line breaks included, is removed so the value stays on one line.
    return Encryptor.rsaEncrypt(plain).replaceAll("\\s+", "");
  }

  /**
   * Opens the system screen with this app's details, where the user can grant permissions.
   */
  public static void goToSettings(Activity activity) {
    // The "package:<name>" data URI picks which app's details screen opens.
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", activity.getPackageName(), null));
    activity.startActivity(intent);
  }
}
