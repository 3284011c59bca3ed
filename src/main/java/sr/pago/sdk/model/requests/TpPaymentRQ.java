package sr.pago.sdk.model.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Encrypted card payment body: the AES key encrypted with the API's RSA public key, and the
 * payment JSON encrypted with that key, both Base64.
 */
public class TpPaymentRQ {

    /**
     * Both values are Base64 text. The key must be the one that encrypted data, so set both from
     * the same encryption.
     */
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("data")
    @Expose
    private String data;

    public void setKey(String key) {
        this.key = key;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "{" +
                "\"key\" : " + (key == null ? null : "\"" + key + "\"") +
                ",\"data\" : " + (data == null ? null : "\"" + data + "\"") +
                "}";
    }
}
