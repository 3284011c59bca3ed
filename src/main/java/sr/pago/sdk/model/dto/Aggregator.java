/*
 * Serializable DTO holding a single merchant id, which Gson reads and writes through the annotated
 * field and code sets through setMerchantId.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Aggregator block of a switch payment request, identifying the merchant.
 */
public class Aggregator implements Serializable {

    @SerializedName("merchantId")
    @Expose
    private String merchantId;

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * A set id is quoted as it stands, giving {"merchantId" : "m1"}; a null id prints as a bare
     * null.
     */
    @Override
    public String toString() {
        return "{" +
                "\"merchantId\" : " + (merchantId == null ? null : "\"" + merchantId + "\"") +
                "}";
    }
}
