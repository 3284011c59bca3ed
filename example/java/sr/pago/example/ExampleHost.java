/*
 * A single Robolectric test takes one card payment from start to end. It starts a local payments
 * API server, fakes a bonded Bluetooth reader, stores the host app's meta-data and account, and
 * opens HostActivity. The SDK's listener callbacks write the volatile fields status, transaction,
 * failure and refund. The test thread reads those fields through Host.await, which also runs the
 * main looper. The steps must follow one order: connect the reader, start the payment, present the
 * card once the SDK waits for one, sign, then refund.
 */
package sr.pago.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.newland.me.ME30Driver;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.stubs.server.PaymentsApiServer;

/**
 * An example host app under Robolectric (README, "Example host"): it takes one card payment with a
 * Newland ME30 against the payments API stand-in, has the customer sign, prints the outcome and
 * refunds it. Inputs: the system properties amount, reference, card and expiry (YYMM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
  private static final String TOKEN = "sesion-ejemplo";
  private static final String MAC = "00:11:22:33:44:55";

  private volatile SrPagoDefinitions.Status status;
  private volatile SrPagoTransaction transaction;
  private volatile String failure;
  private volatile String refund;

  @Test
  public void run() throws Exception {
    double amount = Double.parseDouble(System.getProperty("amount", "250.00"));
    String reference = System.getProperty("reference", "Mesa 4");
    String card = System.getProperty("card", "4111111111111111");
    String expiry = System.getProperty("expiry", "3112");

    // The stand-ins: the payments API on this machine and a Newland ME30 paired over Bluetooth.
    PaymentsApiServer api = new PaymentsApiServer(TOKEN, "app-token", "app-secret");
    // Port 0 lets the server pick a free port; getUrl then gives the address handed to the SDK
    // below.
    api.start(0);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    // The bonded device's address is the same MAC later passed to setBluetoothAddress.
    shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MAC)));

    // The host app: its manifest, the account its sign-in stored, WorkManager, its screen.
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    Host.setMetaData("sr_pago_debug_application_secret", "app-secret");
    // Connection reads sr_pago_api_url from this meta-data in place of its default base URL, so
    // requests go to the local server.
    Host.setMetaData("sr_pago_api_url", api.getUrl());
    Settings.Secure.putString(Host.context().getContentResolver(), Settings.Secure.ANDROID_ID, "e1e2e3e4e5e6e7e8");
    // signIn replaces any stored account row with this one, carrying the same TOKEN the server was
    // started with.
    Host.signIn(TOKEN, "2099-12-31 23:59:59", true, "");
    WorkManager.initialize(Host.context(), new Configuration.Builder().build());
    HostActivity screen = Robolectric.setupActivity(HostActivity.class);

    SrPagoTP.setCredentials("app-token", "app-secret");
    SrPagoTP.setLogEnable(true);
    SrPagoTP srPago = SrPagoTP.getInstance();
    srPago.isReaderPaired(screen);
    srPago.prepareReaderType(SrPagoDefinitions.Reader.NEWLAND_ME30);
    srPago.setBluetoothAddress(MAC);
    srPago.startReader(screen, readerListener);
    // If the reader never connects, await gives up with an AssertionError after 200 rounds: about
    // 10 s of real time and 20 s of looper time.
    Host.await(srPago::isReaderConnected);

    srPago.makePayment(amount, 0, reference, new HostPaymentListener(screen));
    // The card is presented only once the SDK reports it is waiting for one.
    Host.await(() -> status == SrPagoDefinitions.Status.ON_CARD_WAITING);
    // Track 1 and track 2 data are built from the card number and the YYMM expiry. With the
    // defaults, track 2 reads 4111111111111111=31121010000000000000.
    ME30Driver.presentSwipeCard("B" + card + "^CLIENTE/EJEMPLO^" + expiry + "1010000000000000",
        card + "=" + expiry + "1010000000000000");
    // A payment error sets failure, which ends this wait without a signature being asked for.
    Host.await(() -> status == SrPagoDefinitions.Status.ON_REQUEST_SIGNATURE || failure != null);
    if (failure == null) {
      // The SDK starts SignatureActivity from the host screen; its intent is taken from the shadow
      // and the activity is built from it.
      SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class,
          shadowOf(screen).getNextStartedActivity()).setup().get();
      // Covers 90% of the pad with 12 turns, which Host.sign turns into 96 moves between the down
      // and up events.
      Host.sign(signature, 0.9f, 12);
      Host.pressOk(signature);
      Host.await(() -> transaction != null || failure != null);
    }
    // transaction is still null when the payment failed, either before or after the signature.
    if (transaction == null) {
      System.out.println("Pago rechazado: " + failure);
    } else {
      System.out.printf(Locale.US, "Transaccion %s por %.2f: %s%n", transaction.getTransactionId(),
          transaction.getAmount(), srPago.getLastStatus());
      // The refund uses the id just printed; each of the three callbacks sets refund, which ends
      // the wait below.
      srPago.makeRefund(screen, transaction.getTransactionId(), new CancelOperationListener() {
        @Override
        public void onSuccess() {
          refund = "reembolsada";
        }

        @Override
        public void onError(SrPagoDefinitions.Error errorCode) {
          refund = "no reembolsada: " + errorCode;
        }

        @Override
        public void onError(String message, SrPagoDefinitions.Error errorCode) {
          refund = "no reembolsada: " + message;
        }
      });
      Host.await(() -> refund != null);
      System.out.println("Transaccion " + transaction.getTransactionId() + " " + refund);
    }
    srPago.clearReaderVinculation(screen);
    api.stop();
  }

  /** The host's payment listener: it shows each screen the SDK hands over and keeps the outcome. */
  private class HostPaymentListener implements PaymentListener {
    private final HostActivity screen;

    HostPaymentListener(HostActivity screen) {
      this.screen = screen;
    }

    @Override
    public void onUpdateMessage(SrPagoDefinitions.Status update, Fragment fragment) {
      // Status updates without a fragment only change status. runOnUiThread hands the fragment to
      // the main looper, which Host.await keeps running.
      if (fragment != null) {
        screen.runOnUiThread(() -> screen.show(fragment));
      }
      status = update;
    }

    @Override
    public void onPaymentError(SrPagoDefinitions.Error error, String message) {
      failure = error + " (" + message + ")";
    }

    @Override
    public void onPaymentSuccess(SrPagoTransaction result, List<SPTransactionDocument> documents) {
      transaction = result;
    }

    @Override
    public Bundle getSignatureViewCustomAttributes() {
      return null;
    }
  }

  /** The host's reader listener: it reports the reader as it connects. */
  private final ReaderListener readerListener = new ReaderListener() {
    @Override
    public void onReaderConnected() {
    }

    @Override
    public void onReaderConnecting() {
    }

    @Override
    public void onReaderDisconnected() {
    }

    @Override
    public void onError(SrPagoDefinitions.Error errorCode) {
      System.out.println("Lector: " + errorCode);
    }

    @Override
    public void onReturnReaderInfo(Hashtable<String, String> readerInfo) {
      // readerInfo.get returns null when the reader reports no "uid" key, so "null" is printed
      // then.
      System.out.println("Lector conectado: " + readerInfo.get("uid"));
    }

    @Override
    public void onAudioAutoConfigCompleted() {
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage) {
    }

    @Override
    public void onAudioAutoConfigFailed() {
    }
  };
}
