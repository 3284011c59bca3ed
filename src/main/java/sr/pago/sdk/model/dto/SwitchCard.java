/*
 * Holds one card read as six plain Strings, set and read through matching accessors and mapped by
 * Gson to keys identical to the field names. Expiry year and month are kept separate and unparsed,
 * so no range or digit check happens here. toString lays all six values out as JSON-like text.
 */
package sr.pago.sdk.model.dto;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SwitchCard {
    @SerializedName("cardNumber")
    @Expose
    private String cardNumber;
    @SerializedName("expirationDateYear")
    @Expose
    private String expirationDateYear;
    @SerializedName("expirationDateMonth")
    @Expose
    private String expirationDateMonth;
    @SerializedName("cardIdentifier")
    @Expose
    private String cardIdentifier;
    /**
     * emvData and track2 are opaque strings here: whatever the caller passes is stored and later
     * printed verbatim.
     */
    @SerializedName("emvData")
    @Expose
    private String emvData;
    @SerializedName("track2")
    @Expose
    private String track2;

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Setters assign without checks, so null or empty strings pass straight through to
     * serialization.
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getExpirationDateYear() {
        return expirationDateYear;
    }

    public void setExpirationDateYear(String expirationDateYear) {
        this.expirationDateYear = expirationDateYear;
    }

    public String getExpirationDateMonth() {
        return expirationDateMonth;
    }

    public void setExpirationDateMonth(String expirationDateMonth) {
        this.expirationDateMonth = expirationDateMonth;
    }

    public String getCardIdentifier() {
        return cardIdentifier;
    }

    public void setCardIdentifier(String cardIdentifier) {
        this.cardIdentifier = cardIdentifier;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    /**
     * Prints every field, card number and track2 included, quoting non-null values and writing
     * null for unset ones. With only cardNumber and expirationDateMonth set, the other four appear
     * as null.
     */
    @Override
    @NonNull
    public String toString() {
        return "{" +
                "\"cardNumber\" : "  +  (cardNumber==null?null:"\"" + cardNumber + "\"")  + "," +
                "\"expirationDateYear\" : "  +  (expirationDateYear==null?null:"\"" + expirationDateYear + "\"")  + "," +
                "\"expirationDateMonth\" : "  +  (expirationDateMonth==null?null:"\"" + expirationDateMonth + "\"")  + "," +
                "\"cardIdentifier\" : "  +  (cardIdentifier==null?null:"\"" + cardIdentifier + "\"")  + "," +
                "\"emvData\" : "  +  (emvData==null?null:"\"" + emvData + "\"")  + "," +
                "\"track2\" : "  +  (track2==null?null:"\"" + track2 + "\"")  + "}";
    }
}
