/*
 * Handed over with each payment token TerminalListener receives, to report acceptance or a decline
 * with a terminal error code.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

public interface TMPaymentListener {
    void onPaymentAccepted();

    void onPaymentDeclined(SrPagoDefinitions.TerminalError errorCode);
}
