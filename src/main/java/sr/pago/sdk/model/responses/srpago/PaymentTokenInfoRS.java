package sr.pago.sdk.model.responses.srpago;

import com.google.gson.annotations.SerializedName;

/**
 * The payment behind a payment token.
 */
public class PaymentTokenInfoRS {

  @SerializedName("token")
  private String token;
  @SerializedName("amount")
  private String amount;
  @SerializedName("currency")
  private String currency;
  @SerializedName("description")
  private String description;
  @SerializedName("reference")
  private String reference;
  @SerializedName("status")
  private String status;

  public String getToken() {
    return token;
  }

  public String getAmount() {
    return amount;
  }

  public String getCurrency() {
    return currency;
  }

  public String getDescription() {
    return description;
  }

  public String getReference() {
    return reference;
  }

  public String getStatus() {
    return status;
  }
}
