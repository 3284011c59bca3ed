package sr.pago.sdk.interfaces;

/**
 * Callback for a refund request; errors use the inherited onError.
 */
public interface CancelOperationListener extends SrPagoWebServiceListener {
  /**
   * Takes no result data; the call itself signals success.
   */
  void onSuccess();
}
