/*
 * Each refund goes through a new Repository built on the given context. Each repository callback
 * is translated into CancelOperationListener's onSuccess or onError.
 */
package sr.pago.sdk.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;

/**
 * Refunds. A refund is the reversal of the approved operation (Repository.reverseTpPayment); a
 * failure reaches the listener with the server's or the connection's message.
 */
public class OperationsServices {

  public static void cancelOperation(Context context, CancelOperationListener listener, String transactionId) {
    new Repository(context).reverseTpPayment(new RepositoryListener<Object>() {
      @Override
      public void onSuccess(@Nullable Object o) {
        // The reversal's response body is ignored; only the success itself is signalled.
        listener.onSuccess();
      }

      @Override
      public void onError(@NonNull String code, String message) {
        // The code is dropped, and every failure is reported as Error.UNKNOWN with only the
        // message.
        listener.onError(message, SrPagoDefinitions.Error.UNKNOWN);
      }

      @Override
      public void onError(CardPaymentError rs) {
        CardPaymentError.Error error = rs.getError();
        // Uses the detail's message when there is a detail, otherwise the error's description.
        listener.onError(error.getDetail() != null ? error.getDetail().getMessage() : error.getDescription(), SrPagoDefinitions.Error.UNKNOWN);
      }
    }, transactionId);
  }
}
