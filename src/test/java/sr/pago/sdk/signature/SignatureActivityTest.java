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
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;

import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.Host;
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
    Intent intent = new Intent(Host.context(), SignatureActivity.class).putExtra("SIGNATURE_FOR_PAYMENT", forPayment);
    controller = Robolectric.buildActivity(SignatureActivity.class, intent).setup();
    shadowOf(getMainLooper()).idle();
    return controller.get();
  }

  /** A zigzag stroke with the given number of turns over a share of the pad's width and height. */
  public static void sign(Activity activity, float share, int turns) {
    SignaturePad pad = activity.findViewById(R.id.signature_pad);
    float width = pad.getWidth() * share;
    float height = pad.getHeight() * share;
    int points = turns * 8;
    long time = SystemClock.uptimeMillis();
    for (int i = 0; i <= points; i++) {
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      float rise = (i / 8 % 2 == 0 ? i % 8 : 8 - i % 8) / 8f;
      MotionEvent event = MotionEvent.obtain(time, time + 15L * i, action, 4 + width * i / points, 4 + height * rise, 0);
      pad.dispatchTouchEvent(event);
      event.recycle();
    }
  }

  /** Presses OK and waits until the screen closes or the signature handler has answered. */
  public static void pressOk(Activity activity) throws InterruptedException {
    activity.findViewById(R.id.signature_btnOk).performClick();
    SignaturePad pad = activity.findViewById(R.id.signature_pad);
    await(() -> activity.isFinishing() || pad.isEmpty());
  }

  /** Runs the main looper (its clock too) while background work goes on, until the condition holds. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(50);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  private static void assertPrompted(String message) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(message, shadowOf(dialog).getMessage().toString());
    dialog.dismiss();
  }

  @Test
  public void standaloneSignatureComesBackAsBase64Png() throws Exception {
    SignatureActivity activity = open(false);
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
    assertFalse(activity.isFinishing());
    assertTrue(((SignaturePad) activity.findViewById(R.id.signature_pad)).isEmpty());
  }
}
