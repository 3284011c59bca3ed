package sr.pago.sdk.models.interfaces;

/**
 * Transport failures of a call.
 */
public interface NetworkErrorListener {
  /**
   * Transport failures only; a rejection with a parsed error body goes to
   * NetworkSuccessListener.onError instead.
   */
  void onNoInternet();

  void onServerError();

  void onTimeout();
}
