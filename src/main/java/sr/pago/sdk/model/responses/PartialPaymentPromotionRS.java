/*
 * Reads a partial payment promotion response, adding the result key as a PartialPaymentPromotion
 * next to the inherited success flag and error.
 */
package sr.pago.sdk.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sr.pago.sdk.model.dto.PartialPaymentPromotion;

public class PartialPaymentPromotionRS extends SerializableResponse {

    @SerializedName("result")
    @Expose
    private PartialPaymentPromotion partialPaymentPromotion;

    public PartialPaymentPromotion getPartialPaymentPromotion() {
        return partialPaymentPromotion;
    }

    /**
     * Prints only the promotion; the inherited success flag and failure are not included.
     */
    @Override
    public String toString() {
        return "{" +
                "\"partialPaymentPromotion\" : " + partialPaymentPromotion +
                '}';
    }
}
