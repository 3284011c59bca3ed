package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

/**
 * Result of a web service call. callback and code are the id of the web service; operation and
 * status are 1 when the server answered (the response holds what it sent) and 0 when the
 * connection failed (no response).
 */
public interface WebServiceListener {
  void onSuccess(int callback, SPResponse spResponse, int operation);

  /**
   * Check status before reading response. With status 0 there is no response to read.
   */
  void onError(int code, SPResponse response, int status);
}
