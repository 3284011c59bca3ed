package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Error payload of a rejected call.
 */
public class ErrorRS {

  /**
   * Null when the error body has no message key.
   */
  @SerializedName("message")
  private String message;

  public String getMessage() {
    return message;
  }
}
