package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * What the signature processing needs from its screen, and how it reports back to it.
 */
interface SignatureInterface {

  Context getContext();

  Bundle getActivityExtras();

  /**
   * NullPointerException is unchecked, so callers are not forced to catch it.
   */
  Bitmap getSignatureFromPad() throws NullPointerException;

  void onSignatureProcessError(ErrorType type);

  /**
   * Success may carry a null base64.
   */
  void onSignatureProcessSuccess(@Nullable String base64);

  enum ErrorType {
    NO_SIGNATURE,
    PAD_NULL_EX,
    TRANSACTION_INFO_MISSING
  }
}
