/*
 * Built whole by its constructor and written by Gson under snake_case keys; it has no getters.
 * toString uses the field names instead of the JSON keys. Besides the number, security code and
 * expiry, it also drops the address, so its output cannot rebuild a card.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Card block of a payment request, as read from the reader. It travels only inside the encrypted
 * payload, so toString leaves the number, code and expiry out of logs.
 */
public class TpCard {

    @SerializedName("holder_name")
    @Expose
    private String holderName;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("number")
    @Expose
    private String number;
    /**
     * The JSON key is "cvv"; the name securityCode exists only inside Java.
     */
    @SerializedName("cvv")
    @Expose
    private String securityCode;
    @SerializedName("expiration_month")
    @Expose
    private String month;
    @SerializedName("expiration_year")
    @Expose
    private String year;
    @SerializedName("address")
    @Expose
    private String address;
    /**
     * A primitive, so Gson always writes it: false unless the constructor got true.
     */
    @SerializedName("pin_approved")
    @Expose
    private boolean pinApproved;
    @SerializedName("method")
    @Expose
    private String method;

    /**
     * No argument is checked. Gson by default skips null fields rather than writing them as JSON
     * null.
     */
    public TpCard(String holderName, String type, String number, String securityCode, String month,
                  String year, String address, boolean pinApproved, String method) {
        this.holderName = holderName;
        this.type = type;
        this.number = number;
        this.securityCode = securityCode;
        this.month = month;
        this.year = year;
        this.address = address;
        this.pinApproved = pinApproved;
        this.method = method;
    }

    @Override
    public String toString() {
        return "{" +
                "\"holderName\" : " + (holderName == null ? null : "\"" + holderName + "\"") +
                ",\"type\" : " + (type == null ? null : "\"" + type + "\"") +
                ",\"pinApproved\" : " + pinApproved +
                ",\"method\" : " + (method == null ? null : "\"" + method + "\"") +
                "}";
    }
}
