package sr.pago.sdk.services;

import android.content.Context;

import sr.pago.sdk.interfaces.CancelOperationListener;

/**
 * Refund requests.
 */
public class OperationsServices {

  public static void cancelOperation(Context context, CancelOperationListener listener, String transactionId) {
    throw new UnsupportedOperationException("Refund and payment-token info");
  }
}
