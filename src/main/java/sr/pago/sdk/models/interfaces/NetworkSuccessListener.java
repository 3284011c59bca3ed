package sr.pago.sdk.models.interfaces;

import sr.pago.sdk.models.responses.BaseResponse;
import sr.pago.sdk.models.responses.ErrorRS;

/**
 * Receives a call's body, or the parsed error body when the server rejects the call.
 */
public interface NetworkSuccessListener<T> {
  void onSuccess(T response);

  /**
   * Receives the envelope, so the text is at getResult().getMessage(), which can be null.
   */
  void onError(BaseResponse<ErrorRS> errorResponse);
}
