/*
 * Receives payment token information on success; failures come through the inherited onError
 * overloads.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;

public interface TMPaymentInfoListener extends SrPagoWebServiceListener {
    void onPaymentTokenInfoSuccess(PaymentTokenInfoRS paymentInfo);
}
