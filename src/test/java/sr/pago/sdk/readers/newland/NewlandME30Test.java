/*
 * Tests the NEWLAND_ME30 reader path through SrPagoTP against the ME30Driver simulation, with
 * ReaderEvents recording callbacks as named events. setUp pairs the reader at ReaderEvents.MAC and
 * selects the reader type. start() sets an address, starts the reader and waits for the first
 * event. ME30Driver's device info and battery are set through static methods, so tearDown restores
 * them and clears the reader link.
 */
package sr.pago.sdk.readers.newland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.newland.me.ME30Driver;
import com.newland.mtype.BatteryInfoResult;
import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.readers.ReaderEvents;

@RunWith(RobolectricTestRunner.class)
public class NewlandME30Test {
  /**
   * The same SrPagoTP instance serves every test, which is why tearDown clears the reader link.
   */
  private final SrPagoTP tp = SrPagoTP.getInstance();
  private final ReaderEvents reader = new ReaderEvents();
  private HostActivity host;

  @Before
  public void setUp() {
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    host = Robolectric.setupActivity(HostActivity.class);
    ReaderEvents.pairReader(true);
    tp.prepareReaderType(SrPagoDefinitions.Reader.NEWLAND_ME30);
  }

  @After
  public void tearDown() {
    tp.clearReaderVinculation(host);
    // Restores the driver's device info and battery after a test changes them.
    ME30Driver.setDeviceInfo("N3000001", "1.0.0", "1.0.0");
    ME30Driver.setBattery("100", BatteryInfoResult.ChargeStatus.NOT_CHARGING, BatteryInfoResult.UsbStatus.DISCONNECTED);
  }

  private void start(String address) throws InterruptedException {
    tp.setBluetoothAddress(address);
    tp.startReader(host, reader);
    // Returns once any event has arrived, so a test must await later events itself.
    ReaderEvents.await(() -> !reader.events.isEmpty());
  }

  @Test
  public void connectsReportsTheDeviceInfoAndRefusesEnergyModes() throws InterruptedException {
    ME30Driver.setDeviceInfo("N30A777", "2.1.0", "1.3.0");
    ME30Driver.setBattery("85", BatteryInfoResult.ChargeStatus.CHARGING, BatteryInfoResult.UsbStatus.CONNECTED);
    start(ReaderEvents.MAC);

    assertEquals("N30A777", reader.info.get("uid"));
    assertEquals("2.1.0", reader.info.get("appVersion"));
    assertEquals("1.3.0", reader.info.get("bootVersion"));
    assertEquals("85", reader.info.get("batteryPercentage"));
    assertEquals("CHARGING", reader.info.get("chargeStatus"));
    assertEquals("Newland", reader.info.get("brand"));
    assertTrue(tp.isReaderConnected());

    tp.setEnergyMode(SrPagoDefinitions.EnergyMode.CONTINUOUS_ENERGY);
    // Exactly info and INVALID_CMD are recorded: the energy mode request is refused, and no
    // connecting or connected callback fires.
    assertEquals(Arrays.asList("info", "INVALID_CMD"), reader.events);

    // Powering the driver off ends the link and delivers onReaderDisconnected.
    ME30Driver.powerOff();
    ReaderEvents.await(() -> reader.events.contains("disconnected"));
    assertFalse(tp.isReaderConnected());
  }

  @Test
  public void unpairedAddressIsACommunicationError() throws InterruptedException {
    // This address is not in the paired set, so the start ends in COMMUNICATION_ERROR alone.
    start("00:11:22:33:44:55");
    assertEquals(Collections.singletonList("COMMUNICATION_ERROR"), reader.events);
  }

  @Test
  public void failedReconnectLeavesTheReaderDisconnected() throws InterruptedException {
    start(ReaderEvents.MAC);
    ME30Driver.powerOff();
    ReaderEvents.await(() -> reader.events.contains("disconnected"));
    // Removes the reader from the paired devices so the second start fails.
    ReaderEvents.pairReader(false);
    reader.events.clear();
    start(ReaderEvents.MAC);
    // The sleep and an extra idle let any late callback arrive, so checking for a single event is
    // not passed too early.
    Thread.sleep(300);
    ReaderEvents.await(() -> true);
    assertEquals(Collections.singletonList("COMMUNICATION_ERROR"), reader.events);
    assertFalse(tp.isReaderConnected());
    tp.cancelPaymentIfExists();
  }
}
