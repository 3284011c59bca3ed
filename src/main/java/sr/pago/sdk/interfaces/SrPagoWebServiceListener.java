/*
 * Base callback for web service calls, reporting an error code alone or with a message.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

public interface SrPagoWebServiceListener {

    void onError(SrPagoDefinitions.Error errorCode);

    void onError(String message, SrPagoDefinitions.Error errorCode);

}
