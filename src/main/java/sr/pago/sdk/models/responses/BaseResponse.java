package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Response envelope; the "result" or "error" key fills the payload.
 */
public class BaseResponse<T> {

  /**
   * Success and error share one field. If both keys arrive, Gson keeps the last one it reads.
   */
  @SerializedName(value = "result", alternate = "error")
  private T result;

  public T getResult() {
    return result;
  }
}
