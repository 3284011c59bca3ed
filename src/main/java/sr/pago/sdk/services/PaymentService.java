package sr.pago.sdk.services;

import android.content.Context;

import sr.pago.sdk.connection.WebServiceListener;

/**
 * Payment-token lookups.
 */
public class PaymentService {

  public static void getTokenInfo(Context context, String paymentToken, WebServiceListener listener) {
    throw new UnsupportedOperationException("Refund and payment-token info");
  }
}
