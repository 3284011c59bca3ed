/*
 * Tests refunds and payment-token lookups against a local PaymentsApiServer. approvedPayment posts
 * a swipe payment directly through Repository to get a transaction id, while refund and tokenInfo
 * call the SDK and block on an Outcome listener. Each callback leaves a comparable value:
 * "refunded", the token's details, or the error message. The server and the session are set up
 * again before each test.
 */
package sr.pago.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.TMPaymentInfoListener;
import sr.pago.sdk.model.dto.CardPaymentResult;
import sr.pago.sdk.model.dto.Reader;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryTest;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.stubs.server.PaymentsApiServer;
import sr.pago.example.Host;

@RunWith(RobolectricTestRunner.class)
public class RefundAndPaymentTokenTest {
  private final Context context = Host.context();
  private final SrPagoTP sdk = SrPagoTP.getInstance();
  private PaymentsApiServer server;

  /** What reached a listener: "refunded", the token's details, or the error message. */
  private static final class Outcome extends RepositoryTest.Outcome<CardPaymentResult>
      implements CancelOperationListener, TMPaymentInfoListener {
    /**
     * Each callback stores its result in the inherited value field, which the helpers read through
     * await.
     */
    public void onSuccess() {
      value = "refunded";
    }

    public void onPaymentTokenInfoSuccess(PaymentTokenInfoRS info) {
      // Joins the token's details with spaces, for example "Consumo mesa 12 250.00 MXN F-1042".
      value = info.getDescription() + " " + info.getAmount() + " " + info.getCurrency() + " " + info.getReference();
    }

    public void onError(SrPagoDefinitions.Error errorCode) {
      value = errorCode;
    }

    public void onError(String message, SrPagoDefinitions.Error errorCode) {
      // This overload keeps only the message, which the refund and token tests compare.
      value = message;
    }
  }

  @Before
  public void startServer() throws Exception {
    server = new PaymentsApiServer("tok-4821", "app-token", "app-secret");
    server.start(0);
    Host.setMetaData("sr_pago_api_url", server.getUrl());
    // The signed-in token matches the one the server is built with.
    Host.signIn("tok-4821", "2030-06-30 23:59:59", true, "3,6,12");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** An approved swipe payment at the stand-in; its transaction id. */
  private String approvedPayment() throws InterruptedException {
    Card card = new Card();
    card.setCardNumber("4111111111111111");
    card.setCardMonth("12");
    card.setCardYear("30");
    card.setEmvFlag("false");
    card.setMethod(Card.CardMethod.SWIPE);
    Outcome outcome = new Outcome();
    // Sends the card as a swipe without EMV, for 150.00 with no tip in MXN.
    new Repository(context).sendTpPayment(outcome, new Reader(), card, "150.00", "0.00", "Mesa 4", 0, false, "MXN", null);
    // The result's operation id is the transaction id used later for refunds.
    return ((CardPaymentResult) outcome.await()).getOperationId();
  }

  private Object refund(String transactionId) throws InterruptedException {
    Outcome outcome = new Outcome();
    sdk.makeRefund(context, transactionId, outcome);
    return outcome.await();
  }

  private Object tokenInfo(String paymentToken) throws InterruptedException {
    Outcome outcome = new Outcome();
    // isReaderPaired is given the context before getPaymentTokenInfo, which takes none.
    sdk.isReaderPaired(context);
    sdk.getPaymentTokenInfo(paymentToken, outcome);
    return outcome.await();
  }

  @Test
  public void approvedPaymentsAreRefundedOnceAndUnknownOnesRefused() throws Exception {
    String first = approvedPayment();
    String second = approvedPayment();
    // Each approved payment is refunded once; a second refund of the same id, or a refund of an
    // unknown id, returns a message that names that id.
    assertEquals("refunded", refund(first));
    assertEquals("refunded", refund(second));
    assertEquals("La transacción " + first + " ya fue cancelada", refund(first));
    assertEquals("No existe la transacción 0000FFFF", refund("0000FFFF"));
  }

  @Test
  public void paymentTokensGiveTheirOwnPaymentAndAnUnknownOneAnError() throws Exception {
    assertEquals("Consumo mesa 12 250.00 MXN F-1042", tokenInfo("QR-8F3A21C7"));
    assertEquals("Café y pan 89.50 MXN F-1043", tokenInfo("NFC-5D90B4E2"));
    assertEquals("Error al encontrar el pago enviado", tokenInfo("QR-00000000"));
  }
}
