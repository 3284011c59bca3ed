/*
 * Receives the edited payment preferences on success; failures come through the inherited onError
 * overloads.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.PaymentPreferences;

/**
 * Listeners for onEditPreferences
 */
public interface OnPreferencesEditListener extends SrPagoWebServiceListener {
    void onSuccess(PaymentPreferences PaymentPreferences);
}
