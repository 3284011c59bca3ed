/*
 * Receives the terminal registration response; failures come through the inherited onError
 * overloads.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.TerminalRegister;

public interface RegisterTerminalListener extends SrPagoWebServiceListener {
    void onSuccess(TerminalRegister terminalRegister);
}
