package sr.pago.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a charge request received in terminal server mode.
 */
public class TerminalChargeRS {

  /**
   * Filled by Gson from the JSON "token" field. There is no setter, so it stays null when the body
   * lacks it.
   */
  @SerializedName("token")
  private String token;

  public String getToken() {
    return token;
  }
}
