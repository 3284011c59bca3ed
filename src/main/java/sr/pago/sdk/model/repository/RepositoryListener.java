package sr.pago.sdk.model.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sr.pago.sdk.model.dto.CardPaymentError;

/**
 * Callback contract for repository operations; a DTO success may be null, and errors arrive either
 * as an SDK message plus raw response text or as a parsed card payment error.
 */
public interface RepositoryListener<DTO> {

    void onSuccess(@Nullable DTO t);

    void onError(@NonNull String sdkError, String cardPaymentRS);

    void onError(CardPaymentError cardPaymentError);

}
