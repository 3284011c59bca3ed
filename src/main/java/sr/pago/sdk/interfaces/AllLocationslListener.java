/*
 * Receives a location list response; failures arrive through the inherited onError overloads.
 */
package sr.pago.sdk.interfaces;

import sr.pago.sdk.model.responses.srpago.LocationListRS;

public interface AllLocationslListener extends SrPagoWebServiceListener {

    void onSuccess(LocationListRS locationList);

}
