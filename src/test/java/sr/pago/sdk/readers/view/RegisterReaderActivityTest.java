package sr.pago.sdk.readers.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.readers.ReaderEvents;

@RunWith(RobolectricTestRunner.class)
public class RegisterReaderActivityTest {
  /**
   * The two addresses differ only in their last byte, so both can be bonded at the same time.
   */
  private static final String D180 = "00:11:22:33:AA:01";
  private static final String ME30 = "00:11:22:33:AA:02";
  private final SrPagoTP tp = SrPagoTP.getInstance();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private HostActivity host;

  /** A fresh install: no remote-config values in force yet (earlier tests' readers set them). */
  @Before
  public void setUp() throws Exception {
    // The field is private, so it is replaced by reflection with an empty map.
    Field defaults = FirebaseRemoteConfig.class.getDeclaredField("defaults");
    defaults.setAccessible(true);
    defaults.set(FirebaseRemoteConfig.getInstance(), new HashMap<String, String>());
    Host.setMetaData("sr_pago_debug_application_token", "app");
    // The adapter, BLE support and permissions are set before the host starts, so the screens do
    // not stop to ask for them. One test denies some of them again afterwards.
    shadowOf(adapter).setEnabled(true);
    shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    host = Robolectric.setupActivity(HostActivity.class);
  }

  @After
  public void tearDown() {
    tp.clearReaderVinculation(host);
  }

  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The host opens pairing; the screen gets the readers once the flags are read off the main thread. */
  private RegisterReaderActivity openSelectScreen() throws InterruptedException {
    return launchSelectScreen().get();
  }

  private ActivityController<RegisterReaderActivity> launchSelectScreen() throws InterruptedException {
    tp.pairReader(host, 7);
    // The host starts the select screen for a result, and that same intent is used to build the
    // screen.
    Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
    ActivityController<RegisterReaderActivity> screen = Robolectric.buildActivity(RegisterReaderActivity.class, intent).setup();
    // The loop idles the main thread and sleeps, about 200 ms in all, so that the flags read in
    // the background can post back to the screen.
    for (int i = 0; i < 10; i++) {
      idleFor(0);
      Thread.sleep(20);
    }
    return screen;
  }

  /** As above, for an account whose allowed readers the host stored as the given id list. */
  private RegisterReaderActivity openSelectScreen(String readersEnabled) throws InterruptedException {
    // The host's default preferences file is named after the package with "_preferences". commit()
    // writes it before the screen opens.
    Host.context().getSharedPreferences(Host.context().getPackageName() + "_preferences", Context.MODE_PRIVATE)
        .edit().putString("prefReadersEnabled", readersEnabled).commit();
    return openSelectScreen();
  }

  /** The reader ids the screen hands to the Bluetooth pairing, sorted. */
  private int[] bluetoothOffer(RegisterReaderActivity screen) {
    // The ids are sorted so the comparison does not depend on the order the screen uses.
    int[] ids = choose(screen, R.id.lnl_reader_pax, false).getIntArrayExtra(RegisterReaderSelectFragment.EXTRA_AVAILABLE_READERS);
    Arrays.sort(ids);
    return ids;
  }

  /** Clicks a reader option (confirming when asked) and returns the vinculation screen's intent. */
  private Intent choose(RegisterReaderActivity screen, int option, boolean confirm) {
    screen.findViewById(option).performClick();
    // Confirmation is only needed when the screen asks for it, as when a reader is already paired.
    if (confirm) {
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idleFor(0);
    }
    return shadowOf(screen).getNextStartedActivityForResult().intent;
  }

  /** The phone's scan finds a device under that name. */
  private void discover(String address, String name) {
    // The broadcast stands in for the phone's scan finding the device.
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    Host.context().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    idleFor(0);
  }

  /** Chooses Bluetooth, picks the reader found as name among the scan's devices, and waits for the outcome. */
  private RegisterVinculationActivity pair(RegisterReaderActivity screen, boolean confirm, String address, String name)
      throws InterruptedException {
    Intent intent = choose(screen, R.id.lnl_reader_pax, confirm);
    RegisterVinculationActivity vinculation =
        Robolectric.buildActivity(RegisterVinculationActivity.class, intent).setup().get();
    // This gives the scan time to start before any device is announced.
    idleFor(2000);
    pick(vinculation, address, name);
    return vinculation;
  }

  /** On the Bluetooth pairing screen, picks the reader found as name among the scan's devices and waits for the outcome. */
  private void pick(RegisterVinculationActivity vinculation, String address, String name) throws InterruptedException {
    discover(address, name);
    // The scan runs in a loop, so it finds the reader (which reports no Bluetooth class) again.
    discover(address, name);
    // A device whose name is not a reader must stay off the list.
    discover("00:11:22:33:AA:99", "Bocina JBL");
    RecyclerView list = vinculation.findViewById(R.id.devices_list);
    // Without measure and layout the RecyclerView creates no child views, and getChildAt(0) would
    // be null.
    list.measure(0, 0);
    list.layout(0, 0, 1000, 1000);
    // Three broadcasts lead to one row: the duplicate is collapsed and the speaker is left out.
    assertEquals(1, list.getAdapter().getItemCount());
    list.getChildAt(0).findViewById(R.id.container).performClick();
    // This allows time for the connection attempt that the click starts.
    idleFor(2500);
    Button accept = vinculation.findViewById(R.id.btn_accept);
    // The button shows up after either outcome, as Accept on success or Retry on failure.
    ReaderEvents.await(() -> accept.getVisibility() == View.VISIBLE);
  }

  private void accept(RegisterReaderActivity screen, RegisterVinculationActivity vinculation) {
    vinculation.findViewById(R.id.btn_accept).performClick();
    // Robolectric does not deliver the result by itself, so it is handed to the select screen as
    // the answer to the vinculation intent.
    shadowOf(screen).receiveResult(vinculation.getIntent(), shadowOf(vinculation).getResultCode(), null);
  }

  private ReaderInfo stored() {
    AtomicReference<ReaderInfo> info = new AtomicReference<>();
    // This relies on the callback running before requestReaderInfo returns; otherwise the method
    // returns null.
    tp.requestReaderInfo(host, info::set);
    return info.get();
  }

  @Test
  public void hostPairsAD180ThenReplacesItWithAnME30() throws InterruptedException {
    // Both readers are bonded, so each pairing in this test connects.
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(D180), adapter.getRemoteDevice(ME30))));
    RegisterReaderActivity screen = openSelectScreen();
    assertEquals(View.VISIBLE, screen.findViewById(R.id.lnl_reader_pax).getVisibility());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.lnl_audio).getVisibility());

    RegisterVinculationActivity vinculation = pair(screen, false, D180, "D180-0001");
    assertEquals(vinculation.getString(R.string.pairing_success),
        ((TextView) vinculation.findViewById(R.id.lbl_bluetooth_connecting_title)).getText().toString());
    assertEquals(vinculation.getString(R.string.accept), ((Button) vinculation.findViewById(R.id.btn_accept)).getText().toString());
    accept(screen, vinculation);
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertTrue(tp.isReaderPaired(host));
    assertEquals("PAX_D180", stored().getType());
    assertEquals(D180, stored().getMac());

    screen = openSelectScreen();
    // A reader is already paired at this point, so choosing Bluetooth asks for confirmation before
    // replacing it.
    accept(screen, pair(screen, true, ME30, "C-ME30S-0002"));
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    assertEquals("NEWLAND_ME30", stored().getType());
    assertEquals(ME30, stored().getMac());
  }

  @Test
  public void readerThatFailsToConnectShowsTheErrorAndRetryPairsIt() throws InterruptedException {
    // Nothing is bonded, so the first connection fails.
    RegisterReaderActivity screen = openSelectScreen();
    RegisterVinculationActivity vinculation = pair(screen, false, D180, "D180-0001");
    Button retry = vinculation.findViewById(R.id.btn_accept);
    assertEquals(vinculation.getString(R.string.pairing_error_title),
        ((TextView) vinculation.findViewById(R.id.lbl_bluetooth_connecting_title)).getText().toString());
    assertEquals(vinculation.getString(R.string.retry), retry.getText().toString());
    assertFalse(tp.isReaderPaired(host));

    // Bonding the reader before Retry is what lets the second attempt succeed.
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(D180))));
    retry.performClick();
    idleFor(2500);
    ReaderEvents.await(() -> tp.isReaderPaired(host));
    assertEquals(vinculation.getString(R.string.accept), retry.getText().toString());
  }

  @Test
  public void bluetoothPairingKeepsItsSearchAndItsOutcomeWhenTheScreenIsLeftOrRecreated() throws InterruptedException {
    RegisterReaderActivity screen = openSelectScreen();
    ActivityController<RegisterVinculationActivity> vinculation =
        Robolectric.buildActivity(RegisterVinculationActivity.class, choose(screen, R.id.lnl_reader_pax, false)).setup();
    idleFor(2000);
    // Turned while searching: the new screen lists the reader, and the old one no longer hears the scan.
    RecyclerView turnedList = vinculation.get().findViewById(R.id.devices_list);
    vinculation.recreate();
    idleFor(2000);
    // The user leaves the screen before turning the reader on, and comes back.
    vinculation.pause().stop().restart().resume();
    idleFor(2000);
    pick(vinculation.get(), D180, "D180-0001");
    assertNull(turnedList.getAdapter());
    // Turned on the error screen: it stays, and Retry reconnects the reader picked before.
    vinculation.recreate();
    idleFor(2000);
    Button button = vinculation.get().findViewById(R.id.btn_accept);
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals(host.getString(R.string.retry), button.getText().toString());
    shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(D180))));
    button.performClick();
    idleFor(2500);
    ReaderEvents.await(() -> tp.isReaderPaired(host));
    // Turned once paired: it still shows the reader paired.
    vinculation.recreate();
    idleFor(2000);
    button = vinculation.get().findViewById(R.id.btn_accept);
    assertEquals(View.VISIBLE, button.getVisibility());
    assertEquals(host.getString(R.string.accept), button.getText().toString());
    accept(screen, vinculation.get());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }

  @Test
  public void pairingScreensAskForTheirPermissionsFirst() throws InterruptedException {
    // Only the microphone is denied, so the audio option is the one that has to ask.
    shadowOf((Application) Host.context()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    ActivityController<RegisterReaderActivity> screen = launchSelectScreen();
    screen.get().findViewById(R.id.lnl_audio).performClick();
    Intent request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions[0]);
    // The request is cancelled, so it brings no results: the screen tells what is missing.
    shadowOf(screen.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
    assertEquals(host.getString(R.string.pairing_missing_audio_permissions),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

    // Asked again, the user turns the phone and then grants the microphone.
    screen.get().findViewById(R.id.lnl_audio).performClick();
    request = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    // The recreate happens between request and result, so the new instance must handle the answer.
    screen.recreate();
    shadowOf((Application) Host.context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // There is one result per name that was requested, and all are granted.
    shadowOf(screen.get()).receiveResult(request, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}));
    // Once the microphone is granted, the audio choice goes straight to its vinculation screen.
    assertEquals("AUDIO_READER", shadowOf(screen.get()).getNextStartedActivityForResult().intent
        .getStringExtra(RegisterReaderSelectFragment.EXTRA_SELECTED_READER));

    // The Bluetooth pairing screen asks for the location, and the user leaves it before answering.
    shadowOf((Application) Host.context()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<RegisterVinculationActivity> vinculation =
        Robolectric.buildActivity(RegisterVinculationActivity.class, choose(screen.get(), R.id.lnl_reader_pax, false)).setup();
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(vinculation.get()).getLastRequestedPermission().requestedPermissions[0]);
    // The screen is torn down with the request still unanswered; the test only needs this to
    // complete.
    vinculation.pause().stop().destroy();
  }

  @Test
  public void offersOnlyTheReadersTheRemoteFlagsAndTheAccountAllow() throws InterruptedException {
    // No list stored for the account: the remote flags alone decide, and all are on by default.
    assertArrayEquals(new int[] {1, 2, 3, 4}, bluetoothOffer(openSelectScreen("")));
    // No audio reader in the account's list: the audio option goes.
    assertEquals(View.GONE, openSelectScreen("2,5").findViewById(R.id.lnl_audio).getVisibility());

    // With "1,4" stored, the Bluetooth offer narrows to exactly those two ids.
    RegisterReaderActivity screen = openSelectScreen("1,4");
    assertArrayEquals(new int[] {1, 4}, bluetoothOffer(screen));
    // The audio screen offers just the audio readers in the list.
    Intent audio = choose(screen, R.id.lnl_audio, false);
    RegisterVinculationActivity vinculation = Robolectric.buildActivity(RegisterVinculationActivity.class, audio).setup().get();
    // This lets the screen apply the reader list before the buttons are checked.
    idleFor(0);
    assertEquals(View.VISIBLE, vinculation.findViewById(R.id.btn_qpos_audio).getVisibility());
    assertEquals(View.GONE, vinculation.findViewById(R.id.btn_bbpos_audio).getVisibility());
  }
}
