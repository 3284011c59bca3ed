/*
 * Drives Repository against a PaymentsApiServer on a loopback port, reached through the
 * sr_pago_api_url metadata, and checks what requests carry and what reaches a RepositoryListener.
 * Outcome records whichever callback fires. Its await pumps the main looper so callbacks posted
 * there can run. The tests cover an approved card payment, a rejected token, an unreachable host,
 * a read timeout, an empty error body, and a failed switch payment followed by an ordinary request
 * on the same repository.
 */
package sr.pago.sdk.model.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.srpago.connectionmanager.Connection;
import com.srpago.connectionmanager.ConnectionError;
import com.srpago.connectionmanager.ConnectionErrorListener;
import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;
import com.srpago.connectionmanager.ConnectionRequest;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sr.pago.example.Host;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.CardPaymentResult;
import sr.pago.sdk.model.dto.Reader;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.responses.ServerTimeRS;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.stubs.server.PaymentsApiServer;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
  private final Context context = Host.context();
  private PaymentsApiServer server;

  /** What reached the listener: the DTO, "code: message", or the CardPaymentError. */
  public static class Outcome<T> implements RepositoryListener<T> {
    /**
     * Volatile because the callback may set it on another thread while await reads it on the test
     * thread. Null means nothing arrived yet, so a success with a null DTO looks like no result.
     */
    protected volatile Object value;

    public void onSuccess(T dto) {
      value = dto;
    }

    public void onError(String code, String message) {
      // Tests compare strings against this "code: message" form.
      value = code + ": " + message;
    }

    public void onError(CardPaymentError error) {
      value = error;
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, and returns null if
     * nothing arrived by then.
     */
    public Object await() throws InterruptedException {
      for (int i = 0; i < 200 && value == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
      }
      return value;
    }
  }

  @Before
  public void startServer() throws Exception {
    // The server accepts only tok-4821 as a session token. The app token and secret are the values
    // the switch test later puts into the debug metadata.
    server = new PaymentsApiServer("tok-4821", "app-token", "app-secret");
    server.start(0);
    Host.setMetaData("sr_pago_api_url", server.getUrl());
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private static Card card() {
    Card card = new Card();
    card.setCardHolderName("ANA LOPEZ");
    card.setCardNumber("4111111111111111");
    card.setCardMonth("12");
    card.setCardYear("30");
    card.setEmvFlag("false");
    card.setMsr2(";4111111111111111=30121010000000000000?");
    // A swipe card with track data and no EMV flag, so the payment goes out as a magnetic-stripe
    // read.
    card.setMethod(Card.CardMethod.SWIPE);
    return card;
  }

  private static Outcome<CardPaymentResult> pay(Context context) {
    Outcome<CardPaymentResult> outcome = new Outcome<>();
    // Of these arguments only 150.00 and Mesa 4 are checked later, as total.amount and
    // payment.reference.description in the server's copy of the request.
    new Repository(context).sendTpPayment(outcome, new Reader(), card(), "150.00", "0.00", "Mesa 4", 0, false, "MXN", null);
    return outcome;
  }

  @Test
  public void cardPayloadReachesTheServerEncryptedAndIsApproved() throws Exception {
    Host.signIn("tok-4821", "2030-06-30 23:59:59", true, "3,6,12");
    CardPaymentResult result = (CardPaymentResult) pay(context).await();

    // The server's copy holds the card number as entered. The result's operation id must also
    // match a transaction the server recorded.
    JsonObject sent = server.getLastPaymentRequest();
    assertEquals("4111111111111111", sent.getAsJsonObject("card").get("number").getAsString());
    assertEquals("150.00", sent.getAsJsonObject("total").get("amount").getAsString());
    assertEquals("Mesa 4", sent.getAsJsonObject("payment").getAsJsonObject("reference").get("description").getAsString());
    assertNotNull(server.getTransaction(result.getOperationId()));
  }

  @Test
  public void failuresReachTheListenerAsTheServerOrTheConnectionReportThem() throws Exception {
    // Any token other than tok-4821 is refused, and the server's code and message come back inside
    // a CardPaymentError.
    Host.signIn("tok-wrong", "2030-06-30 23:59:59", true, "3,6,12");
    CardPaymentError rejected = (CardPaymentError) pay(context).await();
    assertEquals("INVALID_TOKEN", rejected.getError().getCode());
    assertEquals("Las credenciales enviadas no son válidas", rejected.getError().getDetail().getMessage());

    // The .invalid domain is reserved and never resolves, so the request fails to connect and the
    // listener gets CONNECTION_ERROR.
    Host.setMetaData("sr_pago_api_url", "http://payments.nohost.invalid");
    Outcome<Object> unreachable = new Outcome<>();
    new Repository(context).reverseTpPayment(unreachable, "A1B2");
    assertEquals("CONNECTION_ERROR: No se pudo conectar con el servidor", unreachable.await());

    // Repository waits 65 s before a timeout; its error listener gets the same failure from a
    // shorter request to a server that never answers.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The socket is never accepted from, so the connection sits in the backlog unanswered and
      // only the read timeout can end the request.
      Host.setMetaData("sr_pago_api_url", "http://127.0.0.1:" + silent.getLocalPort());
      Outcome<Object> timedOut = new Outcome<>();
      // The private factory is reached by reflection so its listener can be paired with a
      // Connection whose timeout is 300 ms.
      Method errorListener = Repository.class.getDeclaredMethod("getConnectionErrorListener", RepositoryListener.class, int.class);
      errorListener.setAccessible(true);
      ConnectionRequest request = new ConnectionRequest("/v1/configuration", ConnectionMethod.GET);
      request.setTimeout(300);
      // Success is not expected here, so its callback is empty.
      new Connection(context, "").makeConnection(request, ServerTimeRS.class, new ConnectionListener() {
            public <R extends Serializable> void onSuccessResponse(R response) {
            }
          },
          (ConnectionErrorListener) errorListener.invoke(new Repository(context), timedOut, 63));
      // A timeout arrives as a CardPaymentError coded TIMEOUT, not as the "code: message" string.
      assertEquals("TIMEOUT", ((CardPaymentError) timedOut.await()).getError().getCode());

      // An error status whose body is empty (as a gateway may send it) still reaches the listener.
      Outcome<Object> emptyBody = new Outcome<>();
      ((ConnectionErrorListener) errorListener.invoke(new Repository(context), emptyBody, 3))
          .onErrorResponse(new ConnectionError("HTTP 502 Bad Gateway", ConnectionError.ErrorType.CONNECTION_ERROR, ""));
      // value is read straight after the call without await, so the listener must set it
      // synchronously. A CONNECTION_ERROR with an empty body maps to NO_INTERNET.
      assertEquals("NO_INTERNET", ((CardPaymentError) emptyBody.value).getError().getCode());
    }
  }

  /** A switch payment that can't reach the switch host leaves the repository's later requests on the payments API. */
  @Test
  public void requestsAfterAFailedSwitchPaymentGoToThePaymentsApi() throws Exception {
    Host.signIn("tok-4821", "2030-06-30 23:59:59", true, "3,6,12");
    // These match the application token and secret the server was built with.
    Host.setMetaData("sr_pago_debug_application_token", "app-token");
    Host.setMetaData("sr_pago_debug_application_secret", "app-secret");
    Repository repository = new Repository(context);
    Outcome<CardPaymentResult> switchPayment = new Outcome<>();
    // The switch host is not the loopback server, so this call fails to connect.
    repository.sendSwitchPayment(switchPayment, new Reader(), card(), "150.00", "0.00", "Mesa 4", 0, false, "MXN", null);
    assertEquals("CONNECTION_ERROR: No se pudo conectar con el servidor", switchPayment.await());

    Outcome<ServerTime> time = new Outcome<>();
    // Reuses the same Repository: after the failed switch call, its next request must return a
    // ServerTime from sr_pago_api_url rather than another connection error.
    repository.getServerTIme(time);
    Object answer = time.await();
    assertTrue("the server time, not " + answer, answer instanceof ServerTime);
  }
}
