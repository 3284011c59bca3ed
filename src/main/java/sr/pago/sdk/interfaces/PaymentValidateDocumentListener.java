/*
 * Receives the list of transaction documents on success; failures come through the inherited
 * onError overloads.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.model.SPTransactionDocument;

import java.util.List;

public interface PaymentValidateDocumentListener extends SrPagoWebServiceListener {

    void onSuccess(List<SPTransactionDocument> SrPagoTransactionDocuments);
}
