/*
 * Read-only DTO filled by Gson from the number, holder_name and label keys. It has no setters, so
 * values arrive only through Gson, and toString renders them as JSON-like text.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Card shown on a receipt: masked number, holder and brand label, as the server returns them.
 */
public class Card {

    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("holder_name")
    @Expose
    private String holderName;
    @SerializedName("label")
    @Expose
    private String label;

    public String getNumber() {
        return number;
    }

    public String getHolderName() {
        return holderName;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Keys here use the Java names, so holderName appears instead of holder_name; null fields
     * print as a bare null.
     */
    @Override
    public String toString() {
        return "{" +
                "\"number\" : " + (number == null ? null : "\"" + number + "\"") +
                ",\"holderName\" : " + (holderName == null ? null : "\"" + holderName + "\"") +
                ",\"label\" : " + (label == null ? null : "\"" + label + "\"") +
                "}";
    }
}
