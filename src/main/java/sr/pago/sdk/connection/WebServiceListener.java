package sr.pago.sdk.connection;

import sr.pago.sdk.model.SPResponse;

/**
 * Result of a web service call: the callback id, the parsed response and the operation or status.
 */
public interface WebServiceListener {
  void onSuccess(int callback, SPResponse spResponse, int operation);

  void onError(int code, SPResponse response, int status);
}
