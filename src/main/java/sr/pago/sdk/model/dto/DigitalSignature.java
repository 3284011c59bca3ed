/*
 * Request body carrying a token, an operation and an image, all set once in the constructor. There
 * are no setters or getters, so the values are read out by Gson serialization under the keys
 * token, operation and image, or by toString.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DigitalSignature {


    public DigitalSignature(String token, String operation, String image) {
        this.token = token;
        this.operation = operation;
        this.image = image;
    }

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("operation")
    @Expose
    private String operation;
    @SerializedName("image")
    @Expose
    private String image;

    @Override
    public String toString() {
        return "{" +
                "\"token\" : " + (token == null ? null : "\"" + token + "\"") +
                ",\"operation\" : " + (operation == null ? null : "\"" + operation + "\"") +
                ",\"image\" : " + (image == null ? null : "\"" + image + "\"") +
                "}";
    }
}
