package sr.pago.sdk.interfaces;

import android.os.Bundle;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;
import sr.pago.sdk.object.PaymentMonth;

/**
 * Receives the outcome and progress of a card payment; not a web service listener, so errors come
 * through onPaymentError.
 */
public interface PaymentListener {


    /**
     * The document list may be null, so check it before iterating.
     */
    void onPaymentSuccess(SrPagoTransaction srPagoTransaction, @Nullable List<SPTransactionDocument> srPagoTransactionDocuments);

    void onPaymentError(SrPagoDefinitions.Error error, String errorMessage);

    void onUpdateMessage(SrPagoDefinitions.Status message);

    /**
     * This method will be called when a list of available months has been retrieved
     */
    void onPaymentSelectMonths(ArrayList<PaymentMonth> paymentMonths);

    /**
     * Allows to customize signatures screen. Filled with the wanted attributes
     *
     * @return Custom attributes for signature screen
     */
    Bundle getSignatureViewCustomAttributes();
}
