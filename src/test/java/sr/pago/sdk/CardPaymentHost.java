/*
 * Base for the card payment tests. Before each test it starts a local PaymentsApiServer and puts
 * its URL in the app metadata, signs in, bonds a Bluetooth device at MAC, sets up a test
 * WorkManager and launches a HostActivity. The PaymentListener records each screen in screens and
 * the outcome in error, transaction and documents, and the helpers poll these fields with await.
 * connect starts the reader, swipe starts a payment and presents the card once ON_CARD_WAITING
 * appears, and signatureScreen and signAndAwaitSuccess carry the signature step until a
 * transaction arrives. tearDown unpairs the reader, then destroys the activity and stops the
 * server.
 */
package sr.pago.sdk;

import static org.robolectric.Shadows.shadowOf;
import static sr.pago.example.Host.await;
import static sr.pago.example.Host.pressOk;
import static sr.pago.example.Host.sign;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.newland.me.ME30Driver;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Error;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Reader;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Status;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.stubs.server.PaymentsApiServer;
import sr.pago.example.Host;
import sr.pago.example.HostActivity;

/** A host app taking card payments through SrPagoTP with a Newland ME30 and the payments server stand-in. */
abstract class CardPaymentHost {
  /**
   * The same token is given both to the server and to the sign-in in setUp.
   */
  static final String TOKEN = "sesion-de-prueba";
  /**
   * This address is registered as bonded in setUp and is given to the SDK in connect.
   */
  static final String MAC = "00:11:22:33:44:55";
  /**
   * The track strings go to ME30Driver.presentSwipeCard unchanged, and some tests build other
   * cards from them by replacing digits.
   */
  static final String VISA_TRACK1 = "B4111111111111111^PEREZ/JUAN^31121010000000000000";
  static final String VISA_TRACK2 = "4111111111111111=31121010000000000000";

  /**
   * srPago is the process-wide singleton, so state set on it can carry over from one test to the
   * next; tearDown clears the reader pairing on it.
   */
  final SrPagoTP srPago = SrPagoTP.getInstance();
  /** The title of each screen shown (a status name when the SDK sends none, or for a dialog), or the bare status. */
  final List<String> screens = new CopyOnWriteArrayList<>();
  /**
   * These fields are written from SDK callbacks on other threads and read by await loops on the
   * test thread, which is why they are volatile.
   */
  volatile String error;
  volatile SrPagoTransaction transaction;
  volatile List<SPTransactionDocument> documents;
  PaymentsApiServer server;
  ActivityController<HostActivity> controller;
  HostActivity host;

  /** The host's listener: it shows each screen it gets (dialogs as dialogs) and keeps the outcome. */
  final PaymentListener listener = new PaymentListener() {
    @Override
    public void onUpdateMessage(Status status, Fragment fragment) {
      // A null fragment means there is nothing to show, so only the status name is recorded;
      // otherwise the screen is shown only while the activity is still alive.
      if (fragment == null) {
        screens.add(status.name());
      } else if (!host.isDestroyed()) {
        // Fragment work must run on the UI thread, and the entry is added there after the screen
        // is shown, so screens keeps the order in which screens appeared.
        host.runOnUiThread(() -> {
          if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(host.getSupportFragmentManager(), status.name());
            screens.add(status.name());
            return;
          }
          host.show(fragment);
          // For a plain fragment the recorded entry is the text of fr_loading_text after the
          // fragment is shown, for example "Procesando pago…" in the swipe flow.
          screens.add(((TextView) host.findViewById(R.id.fr_loading_text)).getText().toString());
        });
      }
    }

    @Override
    public void onPaymentError(Error code, String message) {
      // Stored as "CODE: message", the form the tests compare against, for example "NO_TOKEN: No
      // se cuenta con un token válido.".
      error = code + ": " + message;
    }

    @Override
    public void onPaymentSuccess(SrPagoTransaction result, List<SPTransactionDocument> docs) {
      transaction = result;
      documents = docs;
    }

    @Override
    public Bundle getSignatureViewCustomAttributes() {
      return null;
    }
  };

  @Before
  public void setUp() throws Exception {
    server = new PaymentsApiServer(TOKEN, "app", "secreto");
    // Port 0 lets the server pick a free port, and getUrl then gives the real address to the SDK
    // through the metadata.
    server.start(0);
    Host.setMetaData("sr_pago_api_url", server.getUrl());
    // Signs in with a far-off expiration, band cards off and no MSI months, so payments in these
    // tests go straight through with no months screen.
    Host.signIn(TOKEN, "2099-12-31 23:59:59", false, "");
    // Sets a fixed ANDROID_ID so the device identifier is the same on every run.
    Settings.Secure.putString(Host.context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    // WorkManager must be set up for tests before the SDK queues work on it, such as the signature
    // upload.
    WorkManagerTestInitHelper.initializeTestWorkManager(Host.context(), new Configuration.Builder().build());
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // Reports the reader's MAC as a bonded device so the SDK can find it among the paired devices.
    shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(MAC)));
    controller = Robolectric.buildActivity(HostActivity.class).setup();
    host = controller.get();
  }

  @After
  public void tearDown() {
    // Unpairs the reader from the singleton while the activity it was started with still exists.
    srPago.clearReaderVinculation(host);
    controller.destroy();
    server.stop();
  }

  void connect() throws Exception {
    // connect calls isReaderPaired before setup; CardPaymentTest.paymentRightAfterStartReader
    // covers the path that skips this call.
    srPago.isReaderPaired(host);
    srPago.prepareReaderType(Reader.NEWLAND_ME30);
    srPago.setBluetoothAddress(MAC);
    // The proxy returns null for every ReaderListener call, because reader events are not checked
    // here.
    srPago.startReader(host, (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[]{ReaderListener.class}, (proxy, method, args) -> null));
    await(srPago::isReaderConnected);
  }

  /** Starts a payment and swipes the card when the reader asks for it. */
  void swipe(String track1, String track2, ThrowingRunnable makePayment) throws Exception {
    // Clearing screens and transaction means the awaits below and in signAndAwaitSuccess only see
    // this payment's events.
    screens.clear();
    transaction = null;
    makePayment.run();
    await(() -> screens.contains("ON_CARD_WAITING"));
    // The card is presented only after ON_CARD_WAITING, so the swipe reaches a payment that is
    // waiting for a card.
    ME30Driver.presentSwipeCard(track1, track2);
  }

  SignatureActivity signatureScreen() throws Exception {
    await(() -> screens.contains("ON_REQUEST_SIGNATURE"));
    // The SDK starts the signature screen as an activity from host, and building it from that
    // intent lets the test sign on it.
    return Robolectric.buildActivity(SignatureActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
  }

  /** Starts a payment, swipes the card when the reader asks for it and returns the signature screen. */
  SignatureActivity swipeUntilSignature(String track1, String track2, ThrowingRunnable makePayment) throws Exception {
    swipe(track1, track2, makePayment);
    return signatureScreen();
  }

  void signAndAwaitSuccess(SignatureActivity screen) throws Exception {
    // The signature is drawn on the screen and submitted with OK, then the helper waits until
    // onPaymentSuccess sets transaction.
    sign(screen, 0.9f, 12);
    pressOk(screen);
    await(() -> transaction != null);
  }

  /**
   * Lets the payment lambdas throw checked exceptions, such as those from await.
   */
  interface ThrowingRunnable {
    void run() throws Exception;
  }
}
