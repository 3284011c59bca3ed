/*
 * Built only by the constructor and read through its getters. toString quotes each value or prints
 * null.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An amount with its currency; the amount stays a string, as sent and received.
 */
public class Total {

    /**
     * Kept as text, so "10.50" goes out as "10.50". A double would have turned it into 10.5 before
     * Gson wrote it.
     */
    @SerializedName("amount")
    @Expose
    private String amount;
    @SerializedName("currency")
    @Expose
    private String currency;

    public Total(String amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    @Override
    public String toString() {
        return "{" +
                "\"amount\" : " + (amount == null ? null : "\"" + amount + "\"") +
                ",\"currency\" : " + (currency == null ? null : "\"" + currency + "\"") +
                "}";
    }
}
