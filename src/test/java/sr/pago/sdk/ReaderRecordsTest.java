/*
 * Tests the reader record kept by the SDK: saving one after setting the MAC, reading it back
 * through LiveData and a callback, updating the battery, and removing it together with the
 * pairing. restartApp clears the singleton before each test and between steps, so the values read
 * afterwards come from storage and not from the old instance.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.srpago.sdkentities.reader.model.database.ReaderInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import sr.pago.example.Host;

@RunWith(RobolectricTestRunner.class)
public class ReaderRecordsTest {
  private final Context context = Host.context();

  /** A new process: the SDK singleton starts again with nothing set in memory. */
  @Before
  public void restartApp() throws Exception {
    // Setting the private static srPago field to null makes getInstance build a new instance.
    Field instance = SrPagoTP.class.getDeclaredField("srPago");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  private void pair(String mac, String type, String uid) {
    ReaderInfo info = new ReaderInfo();
    info.setType(type);
    info.setUid(uid);
    info.setFirmware("1.0");
    info.setBattery("50");
    info.setExtras("{uid=" + uid + "}");
    // ReaderInfo is never given a MAC here, yet live.getMac() returns the address set on the SDK,
    // so the address must be set before saveReaderInfo.
    SrPagoTP.getInstance().setBluetoothAddress(mac);
    SrPagoTP.getInstance().saveReaderInfo(context, info);
  }

  private ReaderInfo stored() {
    AtomicReference<ReaderInfo> info = new AtomicReference<>();
    // The callback's value is read after the call returns, and it is null once no record exists.
    SrPagoTP.getInstance().requestReaderInfo(context, info::set);
    return info.get();
  }

  @Test
  public void keepsThePairedReaderRecordUntilThePairingIsCleared() {
    SrPagoTP sdk = SrPagoTP.getInstance();
    pair("00:11:22:33:44:55", "PAX_D180", "D180-1");
    // Pairing a second reader replaces the first, so the record read back is ME30-2 with its own
    // MAC.
    pair("66:77:88:99:AA:BB", "NEWLAND_ME30", "ME30-2");

    MutableLiveData<ReaderInfo> liveData = sdk.requestReaderInfo(context);
    // Idling the main looper lets the LiveData value arrive before it is read.
    shadowOf(Looper.getMainLooper()).idle();
    ReaderInfo live = liveData.getValue();
    assertEquals("ME30-2", live.getUid());
    assertEquals("NEWLAND_ME30", live.getType());
    assertEquals("66:77:88:99:AA:BB", live.getMac());

    // Updating the battery changes only that field, and the uid stays the same.
    sdk.updateReaderBattery(context, "87");
    assertEquals("87", stored().getBattery());
    assertEquals("ME30-2", stored().getUid());
    assertTrue(sdk.isReaderPaired(context));

    // Clearing the pairing also removes the record, so isReaderPaired turns false and no record is
    // read back.
    sdk.clearReaderVinculation(context);
    assertFalse(sdk.isReaderPaired(context));
    assertNull(stored());
  }

  @Test
  public void addressSavedAtPairingIsReadAfterARestartUntilUnpaired() throws Exception {
    pair("00:11:22:33:44:55", "PAX_D180", "D180-1");
    // After a restart, the MAC saved at pairing is still read back.
    restartApp();
    assertEquals("00:11:22:33:44:55", SrPagoTP.getInstance().getReaderMAC(context));

    SrPagoTP.getInstance().clearReaderVinculation(context);
    restartApp();
    // Only the removed address is ruled out, since no fixed value is expected after unpairing.
    assertNotEquals("00:11:22:33:44:55", SrPagoTP.getInstance().getReaderMAC(context));
  }
}
