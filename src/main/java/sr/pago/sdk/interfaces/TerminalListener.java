package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

/**
 * Listener which will be notified when terminal status has been changed
 */
public interface TerminalListener {

    void onTerminalModeStarted(String ip, int port);
    void onError(SrPagoDefinitions.TerminalError errorCode);
    void onIpUpdated(String ip);
    void onSsidUpdated(String ssid);

    /**
     * The paymentListener passed here receives the accept or decline for this token.
     */
    void onPaymentReceived(String token, TMPaymentListener paymentListener);

    void onCancelPayment();

}
