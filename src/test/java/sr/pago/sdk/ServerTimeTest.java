/*
 * Checks that requestServerTime gives the reader the server's clock as yyyyMMddHHmmss, or the
 * device's time when the server is down. The server runs on a fixed clock, and the helper polls
 * BaseReader's private serverTime field until it is not empty. It then empties the field, so the
 * next request has to set it again.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.stubs.server.PaymentsApiServer;
import sr.pago.example.Host;
import sr.pago.example.HostActivity;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {

  /** Waits for the time handed to the reader, and takes it as the reader does when it uses it. */
  private static String timeHandedToReader() throws Exception {
    Field field = BaseReader.class.getDeclaredField("serverTime");
    field.setAccessible(true);
    BaseReader reader = SrPagoTP.getInstance().getReader();
    // Polls for at most 200 rounds of 50 ms, about 10 seconds, idling the main looper each round,
    // and stops once the field is not empty.
    for (int i = 0; i < 200 && ((String) field.get(reader)).isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    String time = (String) field.get(reader);
    // Emptying the field makes the next call wait for a new value instead of returning this one.
    field.set(reader, "");
    return time;
  }

  @Test
  public void readerGetsTheServerTimeOrTheDeviceTimeWhenTheServerIsDown() throws Exception {
    PaymentsApiServer server = new PaymentsApiServer("tok-4821", "app-token", "app-secret");
    // With a fixed UTC clock, the expected string below is that instant's fields in order, from
    // year to second.
    server.setClock(Clock.fixed(Instant.parse("2031-03-04T05:06:07Z"), ZoneOffset.UTC));
    server.start(0);
    // The debug application token and secret match the ones the server was built with.
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    Host.setMetaData("sr_pago_debug_application_secret", "app-secret");
    Host.setMetaData("sr_pago_api_url", server.getUrl());
    HostActivity host = Robolectric.setupActivity(HostActivity.class);
    SrPagoTP sdk = SrPagoTP.getInstance();
    sdk.clearReaderVinculation(host); // no reader left from an earlier test
    sdk.requestServerTime(host); // answered while no reader is started: the time goes nowhere
    // About a second of idling lets that answer arrive before any reader exists, so it cannot fill
    // the reader started below.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    sdk.prepareReaderType(SrPagoDefinitions.Reader.PAX_D180);
    sdk.startReader(host, (ReaderListener) Proxy.newProxyInstance(ReaderListener.class.getClassLoader(),
        new Class<?>[] {ReaderListener.class}, (proxy, method, args) -> null));

    sdk.requestServerTime(host);
    assertEquals("20310304050607", timeHandedToReader());

    server.stop();
    sdk.requestServerTime(host);
    // With the server stopped, the value comes from the device; parsed with the same pattern, it
    // must lie within 5 seconds of now.
    long deviceTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(timeHandedToReader()).getTime();
    assertTrue(Math.abs(System.currentTimeMillis() - deviceTime) < 5000);
  }
}
