/*
 * Receives the server time as a string; failures use the inherited onError overloads.
 */
package sr.pago.sdk.interfaces;

public interface ServerTimeListener extends SrPagoWebServiceListener {
    void onSuccess(String serverTime);
}
