/*
 * Gson-filled promotion with a month count, a float rate, an amount kept as a string and an
 * integer id; numeric keys missing from the response leave 0.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Promotion{

@SerializedName("months")
@Expose
private int months;
/**
 * Float, so toString prints it in Java float form, e.g. a rate of 1.5 prints as 1.5 and a rate of
 * 2 prints as 2.0.
 */
@SerializedName("rate")
@Expose
private float rate;
@SerializedName("amount")
@Expose
private String amount;
@SerializedName("promotionId")
@Expose
private int promotionId;

    public int getMonths() {
        return months;
    }

    public float getRate() {
        return rate;
    }

    public String getAmount() {
        return amount;
    }

    public int getPromotionId() {
        return promotionId;
    }

    @Override
    public String toString() {
        return "{" +
                "\"months\" : " + months +
                ",\"rate\" : " + rate +
                ",\"amount\" : " + (amount == null ? null : "\"" + amount + "\"") +
                ",\"promotionId\" : " + promotionId +
                "}";
    }
}
