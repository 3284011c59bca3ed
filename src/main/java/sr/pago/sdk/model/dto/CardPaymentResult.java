/*
 * Read-only result of a card payment, filled by Gson from a response: token, status flag, method,
 * authorization and cryptogram data, card text, receipt, EMV response fields and an operation id.
 * Only getters exist, so every value comes from deserialization, and the getters marked @Nullable
 * return null when the response omits that key. toString builds JSON-like text in which present
 * strings are quoted and absent ones print as bare null.
 */
package sr.pago.sdk.model.dto;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CardPaymentResult {

    @SerializedName("token")
    @Expose
    private String token;
    /**
     * Primitive, so a response without a status key leaves it false rather than null.
     */
    @SerializedName("status")
    @Expose
    private boolean status;
    @SerializedName("method")
    @Expose
    private String method;
    /**
     * The JSON key is spelled autorization_code; the response must use that exact spelling for
     * Gson to fill the field.
     */
    @SerializedName("autorization_code")
    @Expose
    private String autorizationCode;
    @SerializedName("cryptogram_type")
    @Expose
    private String cryptogramType;
    @SerializedName("cryptogram_value")
    @Expose
    private String cryptogramValue;
    @SerializedName("card")
    @Expose
    private String card;
    /**
     * The JSON key is recipe while the field and its toString label use receipt; Gson only fills
     * this field from a key named recipe.
     */
    @SerializedName("recipe")
    @Expose
    private Receipt receipt;
    @SerializedName("card_type")
    @Expose
    private String cardType;
    @SerializedName("emv_response")
    @Expose
    private String emvResponse;
    @SerializedName("issuer_script_data")
    @Expose
    private String issuerScriptData;
    @SerializedName("tag8a")
    @Expose
    private String tag8a;
    @SerializedName("operation_id")
    @Expose
    private String operationId;

    public String getToken() {
        return token;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMethod() {
        return method;
    }

    @Nullable
    public String getAutorizationCode() {
        return autorizationCode;
    }

    @Nullable
    public String getCryptogramType() {
        return cryptogramType;
    }

    @Nullable
    public String getCryptogramValue() {
        return cryptogramValue;
    }

    public String getCard() {
        return card;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public String getCardType() {
        return cardType;
    }

    @Nullable
    public String getEmvResponse() {
        return emvResponse;
    }

    @Nullable
    public String getIssuerScriptData() {
        return issuerScriptData;
    }

    @Nullable
    public String getTag8a() {
        return tag8a;
    }

    public String getOperationId() {
        return operationId;
    }

    /**
     * status is appended unquoted as true or false, and receipt is appended through
     * Receipt.toString, so its layout depends on that class.
     */
    @Override
    public String toString() {
        return "{" +
                "\"token\" : " + (token == null ? null : "\"" + token + "\"") +
                ",\"status\" : " + status +
                ",\"method\" : " + (method == null ? null : "\"" + method + "\"") +
                ",\"autorizationCode\" : " + (autorizationCode == null ? null : "\"" + autorizationCode + "\"") +
                ",\"cryptogramType\" : " + (cryptogramType == null ? null : "\"" + cryptogramType + "\"") +
                ",\"cryptogramValue\" : " + (cryptogramValue == null ? null : "\"" + cryptogramValue + "\"") +
                ",\"card\" : " + (card == null ? null : "\"" + card + "\"") +
                ",\"receipt\" : " + receipt +
                ",\"cardType\" : " + (cardType == null ? null : "\"" + cardType + "\"") +
                ",\"emvResponse\" : " + (emvResponse == null ? null : "\"" + emvResponse + "\"") +
                ",\"issuerScriptData\" : " + (issuerScriptData == null ? null : "\"" + issuerScriptData + "\"") +
                ",\"operationId\" : " + (operationId == null ? null : "\"" + operationId + "\"") +
                "}";
    }
}
