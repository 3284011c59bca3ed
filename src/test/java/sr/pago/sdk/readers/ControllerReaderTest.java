/*
 * Runs the card-reader flow through SrPagoTP, with CardReaderController presenting simulated
 * cards, a PaymentsApiServer on loopback, and a HostActivity that shows each fragment the payment
 * hands over. start() resets the reader link, picks the reader type and address, starts the
 * reader, and returns the info readerListener received. pay() requests a payment, and poll()
 * advances the main looper until a listener field or screen appears. A payment only completes once
 * finishPayment signs the screen it opens. The tests cover connection and payment for audio and
 * Bluetooth readers, chip application choice across recreation and process restore, swipe
 * refusals, a card timeout and a decline.
 */
package sr.pago.sdk.readers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.cardreader.controller.CardReaderController;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Reader;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Supplier;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.stubs.server.PaymentsApiServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ControllerReaderTest {
  /**
   * The server accepts only this token, and setUp signs in with it.
   */
  private static final String TOKEN = "tok_caja_1";
  /**
   * The only bonded device. Starting a Bluetooth reader with another address fails.
   */
  private static final String ADDRESS = "00:11:22:33:44:55";
  private static final String TRACK1 = "%B4111111111111111^PEREZ/JUAN^29121010000000000000?";
  private static final String CREDIT = "4F07A0000000031010500C56495341204352454449544F";
  /**
   * Passed after CREDIT, this application lands at list position 1, whose label and AID the
   * app-selection test checks.
   */
  private static final String DEBIT = "4F07A0000000032010500B564953412044454249544F";

  private PaymentsApiServer server;
  private ActivityController<HostActivity> controller;
  private HostActivity host;
  /**
   * Set by the listeners below. Tests null them before a step whose result they poll, since a
   * leftover value would end the poll at once.
   */
  private Hashtable<String, String> info;
  private SrPagoDefinitions.Error readerError;
  private boolean disconnected;
  private SrPagoTransaction paid;
  private SrPagoDefinitions.Error paymentError;

  @Before
  public void setUp() throws Exception {
    server = new PaymentsApiServer(TOKEN, null, null);
    server.start(0);
    Host.setMetaData("sr_pago_api_url", server.getUrl());
    Host.signIn(TOKEN, "2099-12-31 23:59:59", true, "");
    // What the host app has around the SDK: WorkManager (the metrics and signature uploads) and,
    // as every device, an ANDROID_ID (read by the payment metrics).
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    // The reader can only connect to addresses in the bonded set set up on the next line.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(ADDRESS)));
    CardReaderController.setAudioNeedsAutoconfig(false);
    // The controller is kept so a test can save instance state and recreate the activity.
    controller = Robolectric.buildActivity(HostActivity.class).setup();
    host = controller.get();
  }

  @After
  public void tearDown() {
    // SrPagoTP is reached through getInstance, so its reader link is cleared to keep the next test
    // from starting with this one's reader.
    SrPagoTP.getInstance().clearReaderVinculation(host);
    server.stop();
  }

  @Test
  public void qposReadersConnectAndTakeASwipePayment() throws Exception {
    assertInfo("QPOS", "audio", start(Reader.QPOS_AUDIO_READER, ADDRESS));
    // Simulates the audio reader being unplugged. Idling the looper delivers onReaderDisconnected.
    SrPagoTP.getInstance().registerAudioDisconnection();
    shadowOf(getMainLooper()).idle();
    assertTrue(disconnected);
    assertFalse(SrPagoTP.getInstance().isReaderConnected());

    assertInfo("QPOS", "bluetooth", start(Reader.QPOS_BLUETOOTH_READER, ADDRESS));
    // The card is presented before pay, so the read happens as soon as the payment starts.
    CardReaderController.presentSwipeCard(TRACK1, "4111111111111111=29121010000000000000");
    pay();
    assertEquals("swipe", finishPayment().getMethod());
  }

  @Test
  public void bbposReadersConnectAndTakeAChipPaymentOnTheChosenApplication() throws Exception {
    assertInfo("Bbpos", "audio", start(Reader.BBPOS_AUDIO_READER, ADDRESS));
    SrPagoTP.getInstance().registerAudioDisconnection();
    shadowOf(getMainLooper()).idle();
    assertTrue(disconnected);

    assertInfo("Bbpos", "bluetooth", start(Reader.BBPOS_BLUETOOTH_READER, ADDRESS));
    ShadowChoreographer.setPaused(true); // no animation frames move the clock: the sheet is closed before it fills in
    CardReaderController.presentChipCard(chip("291231"), CREDIT, DEBIT);
    pay();
    // Waits for the application sheet and presses its cancel button. The 300 ms idle lets the
    // cancel take effect, after which the reader has stopped reading.
    poll(() -> host.getSupportFragmentManager().findFragmentByTag("AppSelectBottomDialogFragment")).requireView().findViewById(R.id.fr_bottom_appsel_cancel).performClick();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    ShadowChoreographer.setPaused(false);
    assertFalse(SrPagoTP.getInstance().getReader().isReading());

    CardReaderController.presentChipCard(chip("291231"), CREDIT, DEBIT);
    pay();
    poll(() -> host.getSupportFragmentManager().findFragmentByTag("AppSelectBottomDialogFragment"));
    Bundle state = new Bundle();
    controller.saveInstanceState(state); // a new process restores the screen: no payment waits for its sheet
    HostActivity restored = Robolectric.buildActivity(HostActivity.class).setup(state).get();
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    // The restored activity holds no application sheet, because nothing in the new process waits
    // on it.
    assertNull(restored.getSupportFragmentManager().findFragmentByTag("AppSelectBottomDialogFragment"));
    controller.recreate(); // the device turns while the applications are shown
    host = controller.get();
    // Looked up in the recreated activity before idling. The payment is still waiting for the
    // choice.
    Fragment appSelect = host.getSupportFragmentManager().findFragmentByTag("AppSelectBottomDialogFragment");
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    ListView applications = appSelect.requireView().findViewById(R.id.appsel_listview);
    assertEquals("VISA DEBITO", applications.getItemAtPosition(1));
    // Position 1 picks the second application passed to presentChipCard, and the approved
    // transaction carries its AID.
    applications.performItemClick(null, 1, 1);
    assertEquals("A0000000032010", finishPayment().getAid());
  }

  @Test
  public void bluetoothReaderNeedsABondedAddress() {
    // An empty address gives NO_BLUETOOTH_ADDRESS. An address that is not bonded gives
    // COMMUNICATION_ERROR, and no reader info arrives.
    start(Reader.QPOS_BLUETOOTH_READER, "");
    assertEquals(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS, readerError);
    start(Reader.BBPOS_BLUETOOTH_READER, "66:77:88:99:AA:BB");
    assertEquals(SrPagoDefinitions.Error.COMMUNICATION_ERROR, readerError);
    assertNull(info);
  }

  @Test
  public void swipeIsRefusedForChipCardsAndWhenBandCardsAreNotAllowed() throws Exception {
    start(Reader.QPOS_BLUETOOTH_READER, ADDRESS);
    // This track data differs from the one accepted elsewhere, and the test expects the swipe to
    // be refused with CARD_WITH_CHIP.
    CardReaderController.presentSwipeCard(TRACK1, "4111111111111111=29122010000000000000");
    pay();
    assertEquals(SrPagoDefinitions.Error.CARD_WITH_CHIP, poll(() -> paymentError));

    // Cleared so the next poll waits for the new error.
    paymentError = null;
    // With band cards disallowed, even the track accepted in other tests is refused with
    // MSR_NOT_ALLOWED.
    SrPagoTP.getInstance().setBandCardPreference(false);
    CardReaderController.presentSwipeCard(TRACK1, "4111111111111111=29121010000000000000");
    pay();
    assertEquals(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, poll(() -> paymentError));
  }

  @Test
  public void paymentFailsWhenNoCardComesOrTheIssuerDeclines() throws Exception {
    start(Reader.BBPOS_BLUETOOTH_READER, ADDRESS);
    pay();
    // No card is presented, and after 31 seconds of looper time the test expects NO_CARD_DETECTED.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(31));
    assertEquals(SrPagoDefinitions.Error.NO_CARD_DETECTED, paymentError);

    paymentError = null;
    CardReaderController.presentChipCard(chip("200131"), CREDIT);
    pay();
    assertEquals(SrPagoDefinitions.Error.CARD_DECLINED, poll(() -> paymentError));
    assertFalse(SrPagoTP.getInstance().getReader().isReading());
    // A decline stops reading and never opens the signature screen.
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  /** A chip card of 4111111111111111 expiring on yymmdd, with an ARQC. */
  private static String chip(String expiry) {
    // Only the expiry changes between calls. The rest of the hex stays fixed.
    return "5A0841111111111111115F2403" + expiry + "5F200A504552455A2F4A55414E9F26081122334455667788";
  }

  private Hashtable<String, String> start(Reader type, String address) {
    // Clearing first lets start run again on a reader left connected by an earlier step. info and
    // readerError are nulled so the returned info belongs to this start alone.
    SrPagoTP.getInstance().clearReaderVinculation(host);
    info = null;
    readerError = null;
    SrPagoTP.getInstance().prepareReaderType(type);
    SrPagoTP.getInstance().setBluetoothAddress(address);
    SrPagoTP.getInstance().startReader(host, readerListener);
    // One idle runs the connection work posted to the main looper. info stays null if the reader
    // never reported.
    shadowOf(getMainLooper()).idle();
    return info;
  }

  private static void assertInfo(String brand, String type, Hashtable<String, String> info) {
    assertEquals(brand, info.get("brand"));
    assertEquals(type, info.get("type"));
    assertEquals("100", info.get("batteryPercentage"));
  }

  private void pay() throws Exception {
    SrPagoTP.getInstance().makePayment(150.0, 0.0, "Mesa 4", paymentListener);
    shadowOf(getMainLooper()).idle();
  }

  /** Signs on the signature screen the payment opens and waits for the approved transaction. */
  private SrPagoTransaction finishPayment() throws Exception {
    // Robolectric only records the started intent, so the signature screen is built from it here
    // as a real activity.
    Intent intent = poll(() -> shadowOf(host).getNextStartedActivity());
    SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, intent).setup().get();
    Host.sign(signature, 0.9f, 12);
    Host.pressOk(signature);
    // The approved transaction arrives through onPaymentSuccess once the signature is confirmed.
    return poll(() -> paid);
  }

  /**
   * Up to 200 rounds, each advancing the main looper 50 ms and sleeping 20 ms so background
   * threads can run. That is about 10 seconds of looper time and 4 seconds of wall time, and null
   * is returned if nothing appeared.
   */
  private <T> T poll(Supplier<T> value) throws InterruptedException {
    T result = value.get();
    for (int i = 0; i < 200 && result == null; i++) {
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
      result = value.get();
    }
    return result;
  }

  /**
   * Records disconnection, errors and reader info in the test's fields. The connection and audio
   * configuration callbacks are ignored.
   */
  private final ReaderListener readerListener = new ReaderListener() {
    @Override public void onReaderConnected() {
    }

    @Override public void onReaderConnecting() {
    }

    @Override public void onReaderDisconnected() {
      disconnected = true;
    }

    @Override public void onError(SrPagoDefinitions.Error errorCode) {
      readerError = errorCode;
    }

    @Override public void onReturnReaderInfo(Hashtable<String, String> readerInfo) {
      info = readerInfo;
    }

    @Override public void onAudioAutoConfigCompleted() {
    }

    @Override public void onAudioAutoConfigProgressUpdate(double percentage) {
    }

    @Override public void onAudioAutoConfigFailed() {
    }
  };

  /** The host shows each screen the payment hands over. */
  private final PaymentListener paymentListener = new PaymentListener() {
    @Override public void onUpdateMessage(SrPagoDefinitions.Status status, @Nullable Fragment fragment) {
      // Fragments go to the host to show. Status updates with no fragment are ignored.
      if (fragment != null) host.show(fragment);
    }

    @Override public void onPaymentError(SrPagoDefinitions.Error error, String message) {
      paymentError = error;
    }

    @Override public void onPaymentSuccess(SrPagoTransaction transaction, @Nullable List<SPTransactionDocument> documents) {
      paid = transaction;
    }

    @Nullable @Override public Bundle getSignatureViewCustomAttributes() {
      return null;
    }
  };
}
