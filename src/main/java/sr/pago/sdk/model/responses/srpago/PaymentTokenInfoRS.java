/*
 * Gson fills the fields by reflection from the keys in their SerializedName annotations, and the
 * getters return them unchanged, or null for any key the response lacks. The fields carry no
 * Expose annotation, so a Gson built to require that annotation would leave every one of them
 * null.
 */
package sr.pago.sdk.model.responses.srpago;

import com.google.gson.annotations.SerializedName;

import sr.pago.sdk.model.responses.SerializableResponse;

/**
 * The payment behind a payment token; the server sends its fields next to success and error.
 */
public class PaymentTokenInfoRS extends SerializableResponse {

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
