/*
 * Robolectric tests of SignatureActivity that draw on the pad through Host.sign and press OK
 * through Host.pressOk, and then check the alert shown, the result code and the pad. A standalone
 * signature is returned as a Base64 PNG under IMAGE_BASE64, while a signature drawn with a 0.3
 * first argument or a count of 1 is refused with the same prompt. A payment signature without a
 * transaction shows an upload error and clears the pad. Each test opens its own activity through
 * open, and tearDown destroys it.
 */
package sr.pago.sdk.signature;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;


import static sr.pago.example.Host.await;
import static sr.pago.example.Host.pressOk;
import static sr.pago.example.Host.sign;

import sr.pago.example.Host;
import sr.pago.sdk.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {
  private ActivityController<SignatureActivity> controller;

  @After
  public void tearDown() {
    controller.destroy();
  }

  private SignatureActivity open(boolean forPayment) {
    // SIGNATURE_FOR_PAYMENT selects between the standalone flow (false) and the payment flow
    // (true).
    Intent intent = new Intent(Host.context(), SignatureActivity.class).putExtra("SIGNATURE_FOR_PAYMENT", forPayment);
    controller = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
    shadowOf(getMainLooper()).idle();
    return controller.get();
  }

  private static void assertPrompted(String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    // Dismissing the dialog means that the next assertPrompted checks a newly shown alert.
    dialog.dismiss();
  }

  @Test
  public void standaloneSignatureComesBackAsBase64Png() throws Exception {
    SignatureActivity activity = open(false);
    // OK on an empty pad prompts and leaves the activity open.
    activity.findViewById(R.id.signature_btnOk).performClick();
    assertPrompted("Firme por favor");
    assertFalse(activity.isFinishing());

    sign(activity, 0.9f, 12);
    activity.findViewById(R.id.signature_btnClr).performClick();
    assertTrue(((SignaturePad) activity.findViewById(R.id.signature_pad)).isEmpty());

    sign(activity, 0.9f, 12);
    pressOk(activity);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    byte[] png = Base64.decode(shadowOf(activity).getResultIntent().getStringExtra("IMAGE_BASE64"), Base64.DEFAULT);
    Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
    assertNotNull(image);
    // The decoded PNG has to measure at least 128 pixels on each side.
    assertTrue(image.getWidth() >= 128 && image.getHeight() >= 128);
  }

  @Test
  public void tooSmallOrTooPlainSignaturesAreRefused() throws Exception {
    SignatureActivity activity = open(false);
    sign(activity, 0.3f, 12);
    pressOk(activity);
    assertPrompted("Firme por favor");

    sign(activity, 0.9f, 1);
    pressOk(activity);
    assertPrompted("Firme por favor");
    assertFalse(activity.isFinishing());
  }

  @Test
  public void paymentSignatureWithoutTransactionIsNotSent() throws Exception {
    SignatureActivity activity = open(true);
    sign(activity, 0.9f, 12);
    pressOk(activity);
    // Without a transaction the upload fails, the error is shown and the activity stays open with
    // an emptied pad.
    assertPrompted("Ocurrió un error al subir la firma");
    assertFalse(activity.isFinishing());
    assertTrue(((SignaturePad) activity.findViewById(R.id.signature_pad)).isEmpty());
  }
}
