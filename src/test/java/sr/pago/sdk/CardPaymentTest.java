/*
 * Runs whole card payments against the local server. The tests cover approved and signed swipes, a
 * signature queued in WorkManager while the server is down, a cancel while the reader waits, a
 * chip read that fails, a fresh singleton paying right after startReader, and errors raised before
 * or during a payment. Most checks compare the listener's record (screens, error, transaction,
 * documents) with what the server stored for the same transaction.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static sr.pago.example.Host.await;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.newland.me.ME30Driver;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Reader;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.InvalidParameterException;
import java.time.Duration;
import java.util.List;

import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.signature.SignatureUploader;
import sr.pago.example.Host;

/** A host taking card payments through SrPagoTP with a Newland ME30 and the payments server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardPaymentTest extends CardPaymentHost {
  private String signatureSent() {
    // Takes the last document, which holds the signature image, and strips its whitespace so it
    // can be compared character by character with the server's copy.
    return documents.get(documents.size() - 1).getImage().replaceAll("\\s", "");
  }

  /**
   * Looks up the server's record for the listener's transaction id. The amount includes the tip,
   * so 150.00 plus 15.00 gives 165.00. The card number comes back masked to its last four digits,
   * and the signature in the last document must equal the one the server holds.
   */
  private void assertPaid(double amount, double tip, String card, String affiliation) {
    JsonObject approved = server.getTransaction(transaction.getTransactionId());
    assertEquals(amount, transaction.getAmount(), 0.001);
    assertEquals(tip, transaction.getTip(), 0.001);
    assertEquals(card, transaction.getCardNumber());
    assertEquals(affiliation, transaction.getAffiliation());
    assertEquals(approved.getAsJsonObject("result").getAsJsonObject("recipe").get("transaction").getAsString(),
        transaction.getTransactionId());
    assertEquals(approved.get("signature").getAsString(), signatureSent());
    assertNull(error);
  }

  @Test
  public void swipedPaymentsAreApprovedAndSigned() throws Exception {
    connect();
    signAndAwaitSuccess(swipeUntilSignature(VISA_TRACK1, VISA_TRACK2,
        () -> srPago.makePayment(150.00, 15.00, "Mesa 4", listener)));
    // Bare status names appear where the SDK sent no fragment or a dialog; "Procesando pago…" is
    // the title of the loading screen.
    assertEquals(List.of("ON_CARD_WAITING", "ON_CARD_STARTED", "ON_REQUEST_ONLINE_PROCESS", "Procesando pago\u2026",
        "ON_REQUEST_SIGNATURE", "ON_SIGNATURE_COMPLETE"), screens);
    // The short makePayment overload takes no affiliation, so the affiliation is null.
    assertPaid(165.00, 15.00, "************1111", null);

    // The second payment uses the longer overload, which also takes an affiliation ("AF-9"), and
    // has no tip.
    signAndAwaitSuccess(swipeUntilSignature("B5555555555554444^LOPEZ/ANA^30011010000000000000",
        "5555555555554444=30011010000000000000",
        () -> srPago.makePayment(320.50, 0, "Pedido 77", "AF-9", listener, null, null)));
    assertPaid(320.50, 0, "************4444", "AF-9");
    // This payment returns a single document, so signatureSent reads that one.
    assertEquals(1, documents.size());
    assertEquals(Status.ON_PAYMENT_SUCCESS, srPago.getLastStatus());
  }

  @Test
  public void signatureThatCannotBeSentIsQueuedAndDeliveredLater() throws Exception {
    connect();
    SignatureActivity screen = swipeUntilSignature(VISA_TRACK1, VISA_TRACK2,
        () -> srPago.makePayment(99.90, 0, "Mesa 1", listener));
    // The port is saved so the server can restart at the same URL the SDK already holds.
    int port = server.getPort();
    // With the server down the signature cannot be sent, yet the payment still completes and an
    // upload job is queued under SignatureUploader's class name.
    server.stop();
    signAndAwaitSuccess(screen);
    WorkInfo upload = WorkManager.getInstance(host).getWorkInfosByTag(SignatureUploader.class.getName()).get().get(0);
    assertEquals(WorkInfo.State.ENQUEUED, upload.getState());
    // The signature is also written to a file named "Signature-…" in the files dir, and the file's
    // removal below shows that the queued upload has finished.
    File saved = host.getFilesDir().listFiles((dir, name) -> name.startsWith("Signature-"))[0];

    server.start(port);
    // The test driver marks the job's constraints as met, so WorkManager runs it now instead of
    // waiting.
    WorkManagerTestInitHelper.getTestDriver(host).setAllConstraintsMet(upload.getId());
    await(() -> !saved.exists());
    // After the retry the server holds the same signature the listener received.
    assertEquals(signatureSent(), server.getTransaction(transaction.getTransactionId()).get("signature").getAsString());
  }

  @Test
  public void cancelWhileWaitingForTheCardEndsCanceled() throws Exception {
    connect();
    srPago.makePayment(100.00, 0, "Mesa 2", listener);
    await(() -> screens.contains("ON_CARD_WAITING"));
    srPago.cancelPayment();
    // The sleep gives background work time to handle the cancel, and idling the main looper for 3
    // seconds then runs delayed posts, so the last screen is the cancel status.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals("ON_TRANSACTION_CANCELED", screens.get(screens.size() - 1));
    assertEquals(Status.ON_TRANSACTION_CANCELED, srPago.getLastStatus());
    assertNull(error);
    // The cancel came before any payment request reached the server.
    assertNull(server.getLastPaymentRequest());
  }

  @Test
  public void chipCardEndsWhereTheReaderTlvHasBlankedTags() throws Exception {
    // The chip data is handed to ME30Driver.presentChipCard unchanged, both here and in the second
    // payment below.
    String chip = "4F07A0000000031010" + "500456495341" + "5A084111111111111111"
        + "57104111111111111111D31122011234567F" + "5F200A504552455A2F4A55414E" + "5F24033112319F34031E0300"
        + "9F2608A1B2C3D4E5F60718";
    connect();
    srPago.makePayment(150.00, 0, "Mesa 5", listener);
    await(() -> screens.contains("ON_CARD_WAITING"));
    ME30Driver.presentChipCard(chip);
    // The read fails after ON_REQUEST_ONLINE_PROCESS has been shown, and before any payment
    // request reaches the server.
    await(() -> error != null);
    assertEquals("CARD_READ: No se pudo leer la tarjeta, intenta de nuevo", error);
    assertEquals(true, screens.contains("ON_REQUEST_ONLINE_PROCESS"));
    assertNull(server.getLastPaymentRequest());

    // Below the minimum no online result comes: the card is still answered and its transaction ends.
    assertFails("AMOUNT_LESS_THAN_MINIMUM: El monto es menor al mínimo permitido", () -> {
      srPago.makePayment(0.50, 0, "Mesa 5", listener);
      await(() -> screens.contains("ON_CARD_WAITING"));
      ME30Driver.presentChipCard(chip);
    });
    // Even after the error the transaction still ends with ON_TRANSACTION_FINISH, and idling
    // afterwards runs later posts, so the check below sees the final error.
    await(() -> screens.contains("ON_TRANSACTION_FINISH"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals("AMOUNT_LESS_THAN_MINIMUM: El monto es menor al mínimo permitido", error);
  }

  /** A host app just started: it starts the reader without asking whether one is paired, and pays. */
  @Test
  public void paymentRightAfterStartReader() throws Exception {
    // Setting the singleton's static field to null makes getInstance build a fresh SrPagoTP, as in
    // a newly started app.
    ReflectionHelpers.setStaticField(SrPagoTP.class, "srPago", null);
    SrPagoTP started = SrPagoTP.getInstance();
    started.prepareReaderType(Reader.NEWLAND_ME30);
    started.setBluetoothAddress(MAC);
    started.startReader(host, (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ReaderListener.class}, (proxy, method, args) -> null));
    // Reaching ON_CARD_WAITING shows that the payment starts even though isReaderPaired was never
    // called on this instance.
    await(started::isReaderConnected);
    started.makePayment(100.00, 0, "Mesa 6", listener);
    await(() -> screens.contains("ON_CARD_WAITING"));
    // tearDown acts on the srPago captured before the reset, so this test cancels the payment and
    // unpairs the new instance itself.
    started.cancelPayment();
    started.clearReaderVinculation(host);
  }

  /**
   * Clears error and screens, runs the payment, waits until the listener reports an error, and
   * compares it in the "CODE: message" form.
   */
  private void assertFails(String expected, ThrowingRunnable makePayment) throws Exception {
    error = null;
    screens.clear();
    makePayment.run();
    await(() -> error != null);
    assertEquals(expected, error);
  }

  /** Errors before the card is read reach the listener of the reader's latest transaction, so a declined card goes first. */
  @Test
  public void paymentErrors() throws Exception {
    // Before connect, makePayment throws InvalidParameterException instead of reporting to the
    // listener.
    assertThrows(InvalidParameterException.class, () -> srPago.makePayment(50, 0, "Mesa 3", listener));
    connect();
    assertFails("CARD_DECLINED: El número de tarjeta no es válido", () -> {
      srPago.makePayment(50, 0, "Mesa 3", listener);
      await(() -> screens.contains("ON_CARD_WAITING"));
      // Replacing "1111" before each track's separator changes only the card number's last digit,
      // which gives a number the payment declines.
      ME30Driver.presentSwipeCard(VISA_TRACK1.replace("1111^", "1112^"), VISA_TRACK2.replace("1111=", "1112="));
    });
    // A null token gives NO_TOKEN, a past expiration gives TOKEN_EXPIRED, and an expiration
    // without a time part also counts as no valid token.
    Host.signIn(null, null, false, "");
    assertFails("NO_TOKEN: No se cuenta con un token válido.", () -> srPago.makePayment(50, 0, "Mesa 3", listener));
    Host.signIn(TOKEN, "2020-01-01 00:00:00", false, "");
    assertFails("TOKEN_EXPIRED: El token ha expirado.", () -> srPago.makePayment(50, 0, "Mesa 3", listener));
    Host.signIn(TOKEN, "2099-12-31", false, "");
    assertFails("NO_TOKEN: No se cuenta con un token válido.", () -> srPago.makePayment(50, 0, "Mesa 3", listener));
    // Powering off the reader turns isReaderConnected false, after which payments fail with
    // NO_READER_CONNECTED.
    ME30Driver.powerOff();
    await(() -> !srPago.isReaderConnected());
    assertFails("NO_READER_CONNECTED: Favor de conectar un lector para poder realizar un cobro.",
        () -> srPago.makePayment(50, 0, "Mesa 3", listener));
  }
}
