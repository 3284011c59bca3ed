/*
 * Robolectric tests that drive the shared SrPagoTP singleton with the PAX D180 reader type, using
 * a ReaderEvents listener that records each reported event as a string and keeps the reader's info
 * map once connected. setUp marks the reader paired and prepares the type, and tearDown undoes the
 * run: it clears the vinculation, waits for the driver to disconnect and restores the fake SDK's
 * default device info. startWith and connect wrap the start-and-wait steps. The tests cover
 * connecting and stopping, bad addresses, the energy mode and a firmware update.
 */
package sr.pago.sdk.readers.pax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.tortebex.easylink.api.EasyLinkSdkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.ReaderEvents;

@RunWith(RobolectricTestRunner.class)
public class PaxD180Test {
  private final SrPagoTP tp = SrPagoTP.getInstance();
  /**
   * The broadcast the adapter sends when Bluetooth turns on, used to check whether a driver reacts
   * to it.
   */
  private static final Intent STATE_ON = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
      .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
  private final ReaderEvents reader = new ReaderEvents();
  private HostActivity host;

  @Before
  public void setUp() {
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    host = Robolectric.setupActivity(HostActivity.class);
    ReaderEvents.pairReader(true);
    tp.prepareReaderType(SrPagoDefinitions.Reader.PAX_D180);
  }

  @After
  public void tearDown() throws InterruptedException {
    // The driver is captured before clearReaderVinculation, so the wait below still has it; it is
    // null when the test never started a reader.
    BaseReader driver = tp.getReader();
    tp.clearReaderVinculation(host);
    ReaderEvents.await(() -> driver == null || !driver.isReaderConnected());
    // Restores the default device info, which the other tests expect: uid "D1800001" and battery
    // 4, stored as "04".
    EasyLinkSdkManager.setDeviceInfo("D1800001", "1.00.00", 4);
    SrPagoTP.setLogEnable(false);
  }

  /** Starts the reader at the address and returns the first thing it reports. */
  private String startWith(String address) throws InterruptedException {
    // Only events after this index belong to this call; with two events already recorded it
    // returns events.get(2).
    int before = reader.events.size();
    tp.setBluetoothAddress(address);
    tp.startReader(host, reader);
    ReaderEvents.await(() -> reader.events.size() > before);
    return reader.events.get(before);
  }

  private void connect() throws InterruptedException {
    startWith(ReaderEvents.MAC);
    // The first event is "connecting" and the info comes later, so this waits for the info map as
    // well.
    ReaderEvents.await(() -> reader.info != null);
  }

  @Test
  public void connectsReportsTheDeviceInfoAndDisconnects() throws InterruptedException {
    // The fake SDK reports these values; battery 3 comes back zero-padded as "03".
    EasyLinkSdkManager.setDeviceInfo("D180A123", "2.01.00", 3);
    connect();
    assertEquals(Arrays.asList("connecting", "info"), reader.events);
    assertEquals("D180A123", reader.info.get("uid"));
    assertEquals("PAX_D180", reader.info.get("TerminalModel"));
    assertEquals("03", reader.info.get("batteryLevel"));
    assertTrue(tp.isReaderConnected());

    tp.stopReader();
    ReaderEvents.await(() -> reader.events.contains("disconnected"));
    assertFalse(tp.isReaderConnected());

    // A stopped reader no longer follows the adapter; started again, it does.
    int before = reader.events.size();
    // Sent after stopReader: the main looper is idled and the test sleeps 500 ms so any reaction
    // would have shown, and the event count must stay unchanged.
    host.sendBroadcast(STATE_ON);
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(500);
    ReaderEvents.await(() -> true);
    assertEquals(before, reader.events.size());
    // With the adapter off, the restarted driver only connects once STATE_ON arrives, which is
    // what the sublist check below shows.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    tp.startReader(host, reader);
    host.sendBroadcast(STATE_ON);
    // before + 1 means two new events, "connecting" then "info".
    ReaderEvents.await(() -> reader.events.size() > before + 1);
    assertEquals(Arrays.asList("connecting", "info"), reader.events.subList(before, reader.events.size()));
  }

  @Test
  public void missingMalformedOrUnpairedAddressesGiveTheDriversErrors() throws InterruptedException {
    // Each call reads only its own first event: an empty address, a three-group address and a
    // well-formed address that is not bonded give three different errors.
    assertEquals("NO_BLUETOOTH_ADDRESS", startWith(""));
    assertEquals("INVALID_BLUETOOTH_ADDRESS", startWith("00:11:22"));
    assertEquals("READER_NOT_FOUND", startWith("00:11:22:33:44:55"));

    tp.setEnergyMode(SrPagoDefinitions.EnergyMode.ENERGY_SAVER);
    // With no reader connected, the energy mode call reports INVALID_CMD as the latest event.
    assertEquals("INVALID_CMD", reader.events.get(reader.events.size() - 1));
  }

  @Test
  public void connectedReaderTakesTheEnergyModeAndAFirmwareFile() throws Exception {
    connect();
    // Logging is switched on so that ShadowLog holds the EasyLinkSdkManager messages the assertion
    // below searches.
    SrPagoTP.setLogEnable(true);
    tp.setEnergyMode(SrPagoDefinitions.EnergyMode.ENERGY_SAVER);
    assertTrue(ShadowLog.getLogsForTag("EasyLinkSdkManager").stream()
        .anyMatch(log -> log.msg.startsWith("setData CONFIGURATION_DATA")));

    tp.cancelPaymentIfExists();
    File firmware = new File(host.getCacheDir(), "d180.bin");
    // A 10,000-byte file of zeros to serve as the firmware image.
    Files.write(firmware.toPath(), new byte[10000]);
    List<Integer> progress = new ArrayList<>();
    List<String> result = new ArrayList<>();
    tp.updateReader("D180", firmware.getPath(), new UpdateReaderListener() {
      @Override
      public void onUpdateSuccess() {
        result.add("success");
      }

      @Override
      public void onUpdateFailure() {
        result.add("failure");
      }

      @Override
      public void onUpdateProgress(int percentage) {
        progress.add(percentage);
      }
    });
    // The listener's calls are delivered once the main looper is idled, so progress and result are
    // read afterwards.
    shadowOf(Looper.getMainLooper()).idle();
    // The progress reported for the 10,000-byte file, followed by exactly one success and no
    // failure.
    assertEquals(Arrays.asList(40, 81, 100), progress);
    assertEquals(Arrays.asList("success"), result);
  }
}
