/*
 * Robolectric tests of SrPagoTP.startReaderService, whose LiveData posts booleans for the D180
 * reader's connection state; the test observes it with the host activity and appends every value
 * to posted. A paired reader posts true, is stored as the reader record and posts false once
 * stopped; an ME30 is stored under its own type. An unpaired reader posts false after three logged
 * attempts. tearDown removes the observers and clears the vinculation before waiting for the
 * captured driver to disconnect.
 */
package sr.pago.sdk.services;

import static org.junit.Assert.assertEquals;

import com.newland.me.ME30Driver;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.ReaderEvents;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionServiceTest {
  private final SrPagoTP tp = SrPagoTP.getInstance();
  private final List<Boolean> posted = new ArrayList<>();
  private HostActivity host;

  @Before
  public void setUp() {
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    host = Robolectric.setupActivity(HostActivity.class);
    tp.prepareReaderType(SrPagoDefinitions.Reader.PAX_D180);
    tp.setBluetoothAddress(ReaderEvents.MAC);
  }

  @After
  public void tearDown() throws InterruptedException {
    // The LiveData belongs to the singleton, so the observer is removed first and the later
    // disconnect does not reach this host.
    tp.mReaderConnectionLiveData.removeObservers(host);
    BaseReader driver = tp.getReader();
    tp.clearReaderVinculation(host);
    ReaderEvents.await(() -> driver == null || !driver.isReaderConnected());
    SrPagoTP.setLogEnable(false);
  }

  private void startService() throws InterruptedException {
    // The host was set up through setupActivity, so it is an active lifecycle owner and values
    // reach posted.
    tp.startReaderService(host).observe(host, posted::add);
    ReaderEvents.await(() -> !posted.isEmpty());
  }

  @Test
  public void pairedReaderPostsTrueStoresItsRecordAndPostsFalseWhenStopped() throws InterruptedException {
    ReaderEvents.pairReader(true);
    startService();
    assertEquals(Collections.singletonList(true), posted);

    // A one-element array serves as a holder the lambda can write to; the assertions right after
    // it rely on the callback having run already.
    ReaderInfo[] stored = new ReaderInfo[1];
    tp.requestReaderInfo(host, info -> stored[0] = info);
    assertEquals("PAX_D180", stored[0].getType());
    assertEquals("D1800001", stored[0].getUid());
    assertEquals(ReaderEvents.MAC, stored[0].getMac());
    // The default fake battery level of 4 is stored zero-padded as "04".
    assertEquals("04", stored[0].getBattery());

    tp.stopReader();
    ReaderEvents.await(() -> posted.size() > 1);
    assertEquals(Arrays.asList(true, false), posted);
  }

  @Test
  public void pairedMe30IsStoredAsAnMe30() throws InterruptedException {
    ReaderEvents.pairReader(true);
    tp.prepareReaderType(SrPagoDefinitions.Reader.NEWLAND_ME30);
    startService();
    assertEquals(Collections.singletonList(true), posted);
    ReaderInfo[] stored = new ReaderInfo[1];
    tp.requestReaderInfo(host, info -> stored[0] = info);
    assertEquals("NEWLAND_ME30", stored[0].getType());
    // Switching the ME30 off should post a second value, and the test waits for it so the reader
    // is down before tearDown.
    ME30Driver.powerOff();
    ReaderEvents.await(() -> posted.size() > 1);
  }

  @Test
  public void withoutPairedReaderFalseIsPostedAfterThreeAttempts() throws InterruptedException {
    ReaderEvents.pairReader(false);
    // Logging is switched on so that ShadowLog keeps the messages; one ending with the matched
    // phrase is counted for each of the three attempts.
    SrPagoTP.setLogEnable(true);
    startService();
    assertEquals(Collections.singletonList(false), posted);
    assertEquals(3, ShadowLog.getLogsForTag("EasyLinkSdkManager").stream()
        .filter(log -> log.msg.endsWith("no está vinculado")).count());
  }
}
