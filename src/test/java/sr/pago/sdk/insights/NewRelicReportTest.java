/*
 * Checks the insights reporting path end to end. NewRelicReport.sendRestReport queues a work
 * request tagged with NewRelicReporter's class name, and the test driver marks its constraints met
 * so the synchronous executor runs the upload at once. An InsightsCollector on a loopback port
 * receives the JSON events. setUp points the sr_pago_insights_url metadata at that collector and
 * signs in a session, which supplies the user, device and connection fields on each event.
 * NewRelicReport keeps static state (server date, trail, reader metrics) between calls, so the
 * order of calls in a test decides what later reports contain.
 */
package sr.pago.sdk.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.sun.net.httpserver.HttpExchange;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import sr.pago.example.Host;
import sr.pago.example.HostActivity;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.insights.NewRelicReport.EventType;
import sr.pago.sdk.readers.ReaderEvents;
import sr.pago.sdk.stubs.server.InsightsCollector;
import sr.pago.sdk.stubs.server.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class NewRelicReportTest {
  private final Context context = Host.context();
  /**
   * Recreated for each test. A test that replaces it through start() leaves the new one for
   * tearDown to stop.
   */
  private InsightsCollector collector;

  @Before
  public void setUp() throws IOException {
    // The synchronous executor runs each worker on the calling thread, so send only returns after
    // the upload attempt has finished.
    WorkManagerTestInitHelper.initializeTestWorkManager(context,
        new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    // Every device has an Android id; Robolectric's starts without one.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    // Reports read the signed-in session, so every test starts with one.
    Host.signIn("token-1", "2099-12-31", false, "");
    // The collector only accepts uploads carrying this insert key. The test that starts one with
    // another key shows that a mismatch makes the work fail.
    collector = start("YOUR_NEW_RELIC_INSERT_KEY");
  }

  @After
  public void tearDown() {
    collector.stop();
  }

  /**
   * Port 0 lets the system pick a free port. The collector's URL then goes into the metadata the
   * reporter reads, so this must run before any report is sent.
   */
  private static InsightsCollector start(String insertKey) throws IOException {
    InsightsCollector collector = new InsightsCollector(insertKey);
    collector.start(0);
    Host.setMetaData("sr_pago_insights_url", collector.getUrl());
    return collector;
  }

  private static HashMap<String, Object> report(String key, Object value) {
    HashMap<String, Object> report = new HashMap<>();
    report.put(key, value);
    return report;
  }

  /** Queues the report and runs its upload as WorkManager would once the device is online. */
  private WorkInfo send(EventType type, HashMap<String, Object> report) throws Exception {
    // The returned id is the queued work, or null when nothing was queued, as the empty-report
    // case shows.
    UUID id = NewRelicReport.sendRestReport(context, type, report);
    // Without this the work would wait on its constraints. Marking them met runs it now on the
    // synchronous executor.
    WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(id);
    // The state is the one left after that single attempt: SUCCEEDED, FAILED, or ENQUEUED again
    // when the worker asked for a retry.
    return WorkManager.getInstance(context).getWorkInfoById(id).get();
  }

  private int queued() throws Exception {
    // Counts every work request tagged for the reporter, whatever its state, so comparing two
    // counts shows whether a call queued anything.
    return WorkManager.getInstance(context).getWorkInfosByTag(NewRelicReporter.class.getName()).get().size();
  }

  @Test
  public void transactionReportsAreQueuedAndDelivered() throws Exception {
    // Seconds, the unit of the events' timestamp field checked at the end.
    long now = System.currentTimeMillis() / 1000;
    assertEquals(WorkInfo.State.SUCCEEDED, send(EventType.Transactions, report(NewRelicReport.AMOUNT, "150.00")).getState());
    assertEquals(WorkInfo.State.SUCCEEDED, send(EventType.Transactions, report(NewRelicReport.REFERENCE, "REF-2")).getState());

    // Events come back in upload order, and each carries only its own report's fields, so the
    // second lacks the first's amount.
    JsonObject first = collector.getEvents().get(0);
    JsonObject second = collector.getEvents().get(1);
    assertEquals("150.00", first.get("amount").getAsString());
    assertFalse(second.has("amount"));
    assertEquals("REF-2", second.get("reference").getAsString());
    assertEquals("TransactionsSandbox", second.get("eventType").getAsString());
    assertEquals("1001", second.get("user").getAsString());
    assertEquals("caja@comercio.mx", second.get("email").getAsString());
    assertFalse(second.get("isOperator").getAsBoolean());
    // deviceID is the ANDROID_ID written in setUp, while serialNumber comes out as unavailable.
    assertEquals("a1b2c3d4e5f60718", second.get("deviceID").getAsString());
    assertEquals("unavailable", second.get("serialNumber").getAsString());
    assertTrue(second.has("connectionType"));
    // Allows up to 4 whole seconds between the test's clock read and the event's timestamp.
    assertTrue(second.get("timestamp").getAsLong() - now < 5);
  }

  @Test
  public void unreachableCollectorRetriesWrongKeyFailsAndEmptyReportQueuesNothing() throws Exception {
    // With the collector down the upload can't connect. The worker asks for a retry, so after one
    // attempt the work is ENQUEUED again rather than FAILED.
    collector.stop();
    WorkInfo unreachable = send(EventType.Transactions, report(NewRelicReport.STATUS, NewRelicReport.SUCCESS));
    assertEquals(WorkInfo.State.ENQUEUED, unreachable.getState());
    assertEquals(1, unreachable.getRunAttemptCount());

    // A collector whose key differs from the one the reporter sends rejects the upload. That is a
    // final failure, and no event is recorded.
    collector = start("otra-clave");
    assertEquals(WorkInfo.State.FAILED, send(EventType.Transactions, report(NewRelicReport.STATUS, NewRelicReport.SUCCESS)).getState());
    assertTrue(collector.getEvents().isEmpty());

    // An empty map and a map holding a BigDecimal value both return null and queue no work, so the
    // tag count is unchanged.
    int before = queued();
    assertNull(NewRelicReport.sendRestReport(context, EventType.Transactions, new HashMap<>()));
    assertNull(NewRelicReport.sendRestReport(context, EventType.Transactions, report(NewRelicReport.AMOUNT, new BigDecimal("150.00"))));
    assertEquals(before, queued());
  }

  /** A gateway in front of the collector answers 502 with a page of its own: the upload is retried. */
  @Test
  public void errorStatusWithoutJsonBodyRetries() throws Exception {
    // Answers every request with an HTML 502 page instead of JSON.
    LoopbackServer gateway = new LoopbackServer() {
      @Override
      protected void handle(HttpExchange exchange) throws IOException {
        byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(502, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
      }
    };
    gateway.start(0);
    Host.setMetaData("sr_pago_insights_url", "http://127.0.0.1:" + gateway.getPort() + "/");
    // The upload runs on its own thread with a 20 second limit, so a hang in the worker fails the
    // assertion instead of stalling the suite. Making the thread a daemon keeps a stuck thread
    // from holding the JVM open.
    FutureTask<WorkInfo> upload = new FutureTask<>(() -> send(EventType.Transactions, report(NewRelicReport.STATUS, NewRelicReport.SUCCESS)));
    Thread worker = new Thread(upload);
    worker.setDaemon(true);
    worker.start();
    try {
      // ENQUEUED means the worker treated the non-JSON error response as something to retry.
      assertEquals(WorkInfo.State.ENQUEUED, upload.get(20, TimeUnit.SECONDS).getState());
    } finally {
      // Stopped in finally so the port is released even when the assertion fails.
      gateway.stop();
    }
  }

  @Test
  public void timestampIsLeftOutWhenServerTimeIsAnHourOrMoreAway() throws Exception {
    long now = System.currentTimeMillis();
    // 3,700,000 ms is about 61.7 minutes behind the device clock, past the one-hour limit, so the
    // first event carries no timestamp.
    NewRelicReport.setServerDate(new Date(now - 3_700_000));
    send(EventType.Transactions, report(NewRelicReport.TIP, "10.00"));
    // Left a minute ahead, close enough for the other tests' reports to keep their timestamp.
    NewRelicReport.setServerDate(new Date(now + 60_000));
    // Sixty seconds ahead is within the hour, so this event keeps a timestamp. That timestamp is
    // device time, checked to fall in the first 60 seconds after now.
    send(EventType.Transactions, report(NewRelicReport.TIP, "20.00"));

    assertFalse(collector.getEvents().get(0).has("timestamp"));
    long deviceTime = collector.getEvents().get(1).get("timestamp").getAsLong();
    assertTrue(deviceTime >= now / 1000 && deviceTime < now / 1000 + 60);
  }

  @Test
  public void loginEventLeavesOutTrailAndReaderDataForTheNextReport() throws Exception {
    // The login event below leaves out both this trail entry and these reader metrics. The
    // transaction event after it carries them, so sending the login report does not clear them.
    NewRelicReport.addToStackTrace("Lector conectado");
    NewRelicReport.setReadersMetrics("80", "SN-1", "1.0", "H1", "false", "PAX");
    send(EventType.Login, report(NewRelicReport.LOGIN_ERROR, "Token expirado"));
    send(EventType.Transactions, report(NewRelicReport.STATUS, NewRelicReport.SUCCESS));

    JsonObject login = collector.getEvents().get(0);
    JsonObject next = collector.getEvents().get(1);
    assertEquals("LoginSandbox", login.get("eventType").getAsString());
    assertFalse(login.has("stackTrace"));
    assertFalse(login.has("readerSerialNumber"));
    // The trail entry is stored with an arrow prefix.
    assertTrue(next.get("stackTrace").getAsString().contains("-> Lector conectado"));
    assertEquals("SN-1", next.get("readerSerialNumber").getAsString());

    // A Newland ME30 connecting after that reader reports its own serial number.
    ReaderEvents reader = new ReaderEvents();
    // Pairs the reader at ReaderEvents.MAC so the connection below succeeds.
    ReaderEvents.pairReader(true);
    SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.NEWLAND_ME30);
    SrPagoTP.getInstance().setBluetoothAddress(ReaderEvents.MAC);
    SrPagoTP.getInstance().startReader(Robolectric.setupActivity(HostActivity.class), reader);
    // Waits for onReturnReaderInfo, up to the roughly 10 second limit of await.
    ReaderEvents.await(() -> reader.info != null);
    // The report sent after unlinking still carries the uid the connected reader returned, in
    // place of the SN-1 set earlier.
    SrPagoTP.getInstance().clearReaderVinculation(context);
    send(EventType.Transactions, report(NewRelicReport.STATUS, NewRelicReport.SUCCESS));
    assertEquals(reader.info.get("uid"), collector.getEvents().get(2).get("readerSerialNumber").getAsString());
  }
}
