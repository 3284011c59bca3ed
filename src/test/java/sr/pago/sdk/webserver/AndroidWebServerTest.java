/*
 * Runs the SDK's terminal-mode HTTP server under Robolectric. network() fakes the active network
 * and the Wi-Fi info, and the facade serves on port 5960. call() acts as a Wi-Fi client on a
 * worker thread while the test thread idles the main looper, where the terminal's answers run.
 * Each terminal callback is logged to events, and each test checks that list at the end to show
 * which requests reached the terminal and in what order.
 */
package sr.pago.sdk.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.TMPaymentListener;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.readers.BaseReader;

@RunWith(RobolectricTestRunner.class)
public class AndroidWebServerTest {
  /**
   * All three are required: a status call that lacks Authorization gets BAD_HEADERS.
   */
  private static final String[] HEADERS = {"Content-Type", "Authorization", "X-User-Agent"};
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Set by the first accepted charge and never cleared. JUnit makes a new instance for each test,
   * so every test starts with it false.
   */
  private volatile boolean paying;

  private final Handler main = new Handler(Looper.getMainLooper());

  /** The host's terminal: on its screen, accepts the first charge and declines the next while that one runs. */
  private final TerminalListener terminal = new TerminalListener() {
    @Override public void onTerminalModeStarted(String ip, int port) { events.add("started " + ip + ":" + port); }
    @Override public void onError(SrPagoDefinitions.TerminalError errorCode) { events.add(errorCode.name()); }
    @Override public void onIpUpdated(String ip) { events.add("ip " + ip); }
    @Override public void onSsidUpdated(String ssid) { events.add("ssid " + ssid); }
    @Override public void onCancelPayment() { events.add("cancel"); }
    @Override public void onPaymentReceived(String token, TMPaymentListener payment) {
      events.add("charge " + token);
      // The answer runs only when call() idles the main looper. The reply to tok_b carries
      // ALREADY_STARTED, which shows the server waits for this answer before responding.
      main.post(() -> {
        if (paying) {
          payment.onPaymentDeclined(SrPagoDefinitions.TerminalError.ALREADY_STARTED);
        } else {
          paying = true;
          payment.onPaymentAccepted();
        }
      });
    }
  };

  /** Port 5960 is fixed, and the facade and the last reader status outlive a test. */
  @Before
  @After
  public void stopAndForget() {
    SrPagoTP.getInstance().stopServer();
    // Nulling the singleton makes the next getInstance build a new facade for each test.
    ReflectionHelpers.setStaticField(SrPagoTP.class, "srPago", null);
    ReflectionHelpers.setStaticField(BaseReader.class, "lastKnownStatus", null);
  }

  private static void network(int type, String name) throws Exception {
    Context context = Host.context();
    // The Wi-Fi info below is set for either network type, so a NO_WIFI under TYPE_MOBILE shows
    // that the server checks the network type.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
    ReflectionHelpers.setField(info, "mTypeName", name);
    shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
    shadowOf(wifi).setSSID("Caja");
    shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
  }

  /** A client on the Wi-Fi, on its own thread while the host's main looper runs: answers "status body". */
  private static String call(String method, String path, String body, String... headers) throws Exception {
    // The request must run off the test thread, which has to keep idling the main looper; blocking
    // here would leave the terminal's posted answers unrun.
    FutureTask<String> client = new FutureTask<>(() -> request(method, path, body, headers));
    new Thread(client).start();
    // Waits up to 100 rounds of 50 ms, about 5 s, then allows one more second before get throws
    // TimeoutException.
    for (int i = 0; i < 100 && !client.isDone(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return client.get(1, TimeUnit.SECONDS);
  }

  private static String request(String method, String path, String body, String... headers) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:5960" + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Connection", "close");
    for (String header : headers) {
      // The server accepts this one value for both Authorization and X-User-Agent.
      c.setRequestProperty(header, header.equals("Content-Type") ? "application/json" : "cliente-1");
    }
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    int status = c.getResponseCode();
    // getInputStream throws for error codes, so 4xx bodies are read from the error stream.
    // Decoding as UTF-8 keeps the accented BAD_HEADERS message comparable.
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void hostServesChargesCancelAndStatusToWifiClients() throws Exception {
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    HostActivity host = Robolectric.setupActivity(HostActivity.class);
    SrPagoTP tp = SrPagoTP.getInstance();
    tp.isReaderPaired(host);
    assertEquals("terminal_srpago_1", tp.getDeviceName());
    tp.setDeviceName("Caja 2");
    assertEquals("Caja 2", tp.getDeviceName());
    tp.prepareReaderType(SrPagoDefinitions.Reader.PAX_D180);
    // Every callback of this listener does nothing; with the reader started, /v1/status reports
    // READER_READY.
    tp.startReader(host, (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ReaderListener.class}, (proxy, method, args) -> null));

    // On mobile data, startServer records NO_WIFI and does not start. On Wi-Fi it reports the IP
    // and then started with port 5960. The third call records ALREADY_STARTED.
    network(ConnectivityManager.TYPE_MOBILE, "MOBILE");
    tp.createServer(host);
    tp.startServer(host, terminal);
    network(ConnectivityManager.TYPE_WIFI, "WIFI");
    tp.startServer(host, terminal);
    tp.startServer(host, terminal);
    assertEquals(true, tp.isServerStarted());
    assertEquals("192.168.1.20", tp.getDeviceIp());
    assertEquals("\"Caja\"", tp.getWifiName());

    assertEquals("200 {\"success\":true}", call("GET", "/v1/connect", null));
    assertEquals("200 {\"success\":true,\"result\":{\"code\":\"READER_READY\"}}", call("GET", "/v1/status", null, HEADERS));
    assertEquals("200 {\"success\":true,\"result\":{\"code\":\"PAYMENT_PROCESS_STARTED\",\"message\":\"Pago iniciado\"}}",
        call("POST", "/v1/charge", "{\"token\":\"tok_a\"}", HEADERS));
    // Declined while tok_a runs, yet the HTTP status is still 200; only success and the error code
    // mark the failure.
    assertEquals("200 {\"success\":false,\"error\":{\"code\":\"ALREADY_STARTED\"}}",
        call("POST", "/v1/charge", "{\"token\":\"tok_b\"}", HEADERS));
    // Rejected before the terminal hears of it: events holds a single cancel.
    assertEquals("400 {\"success\":false,\"error\":{\"code\":\"BAD_HEADERS\",\"message\":\"Faltan headers o son inv\u00e1lidos\"}}",
        call("GET", "/v1/cancel", null));
    assertEquals("200 {\"success\":true,\"result\":{\"code\":\"PAYMENT_CANCELED\",\"message\":\"Pago cancelado\"}}",
        call("GET", "/v1/cancel", null, HEADERS));
    assertEquals(Arrays.asList("NO_WIFI", "ip 192.168.1.20", "started 192.168.1.20:5960", "ALREADY_STARTED",
        "ssid \"Caja\"", "charge tok_a", "charge tok_b", "cancel"), events);

    tp.stopServer();
    assertFalse(tp.isServerStarted());
    // This would throw BindException if stopServer had left the port bound.
    new ServerSocket(5960).close();
  }

  @Test
  public void onlyConnectAndPreflightGoWithoutHeadersAndOnlyKnownMethodsAndPathsAreServed() throws Exception {
    network(ConnectivityManager.TYPE_WIFI, "WIFI");
    SrPagoTP tp = SrPagoTP.getInstance();
    tp.createServer(Host.context());
    tp.startServer(Host.context(), terminal);
    tp.setDeviceName("Caja 3");
    assertEquals("Caja 3", tp.getDeviceName());

    String noService = "400 {\"success\":false,\"error\":{\"code\":\"BAD_REQUEST\",\"message\":\"El servicio no existe\"}}";
    // POST connect and an OPTIONS preflight need no headers and get an empty object, unlike GET
    // connect.
    assertEquals("200 {}", call("POST", "/v1/connect", null));
    assertEquals("200 {}", call("OPTIONS", "/v1/charge", null));
    assertEquals("400 {\"success\":false,\"error\":{\"code\":\"BAD_HEADERS\",\"message\":\"Faltan headers o son inv\u00e1lidos\"}}",
        call("GET", "/v1/status", null, "Content-Type", "X-User-Agent"));
    // Unknown paths, and known paths with the wrong method, give the same 400 even with full
    // headers.
    assertEquals(noService, call("GET", "/v1/pagos", null, HEADERS));
    assertEquals(noService, call("GET", "/v1/charge", null, HEADERS));
    assertEquals(noService, call("POST", "/v1/cancel", "{}", HEADERS));
    // Only the start's events appear: none of the requests above reached the terminal.
    assertEquals(Arrays.asList("ip 192.168.1.20", "started 192.168.1.20:5960"), events);
  }
}
