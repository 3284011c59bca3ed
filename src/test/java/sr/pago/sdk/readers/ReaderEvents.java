package sr.pago.sdk.readers;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import sr.pago.sdk.interfaces.ReaderListener;

/** A host's ReaderListener keeping what the reader reported, plus the Bluetooth and waiting steps. */
public class ReaderEvents implements ReaderListener {
  public static final String MAC = "00:11:22:33:AA:BB";

  /**
   * Reader threads append while the test thread reads, so the list must tolerate concurrent
   * access.
   */
  public final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Volatile because the reader's thread writes it and the test thread polls it.
   */
  public volatile Hashtable<String, String> info;

  /** The phone's adapter is on and has the reader at MAC among its paired devices (or none). */
  public static void pairReader(boolean paired) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    // An empty bonded set makes a connection to MAC fail with COMMUNICATION_ERROR.
    shadowOf(adapter).setBondedDevices(paired
        ? Collections.singleton(adapter.getRemoteDevice(MAC)) : Collections.emptySet());
  }

  /** Runs the main looper while the readers' threads work, until done (at most 10 s). */
  public static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 200 rounds of 50 ms; returns without error when time runs out, leaving the check to
    // the caller's asserts.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // One more idle delivers callbacks posted just as done turned true; await(() -> true) uses
    // only this idle.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Override
  public void onReaderConnected() {
    events.add("connected");
  }

  @Override
  public void onReaderConnecting() {
    events.add("connecting");
  }

  @Override
  public void onReaderDisconnected() {
    events.add("disconnected");
  }

  @Override
  public void onError(SrPagoDefinitions.Error errorCode) {
    events.add(errorCode.name());
  }

  @Override
  public void onReturnReaderInfo(Hashtable<String, String> readerInfo) {
    info = readerInfo;
    events.add("info");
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
}
