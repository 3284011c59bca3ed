/*
 * Reads a card payment response: success and error come from SerializableResponse, and the result
 * key fills a CardPaymentResult.
 */
package sr.pago.sdk.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sr.pago.sdk.model.dto.CardPaymentResult;

public class CardPaymentRS extends SerializableResponse {

    @SerializedName("result")
    @Expose
    private CardPaymentResult cardPaymentResult;

    public CardPaymentResult getCardPaymentResult() {
        return cardPaymentResult;
    }

    /**
     * Prints only the result; the inherited success flag and failure are left out.
     */
    @Override
    public String toString() {
        return "{" +
                "\"cardPaymentResult\" : " + cardPaymentResult +
                '}';
    }
}
