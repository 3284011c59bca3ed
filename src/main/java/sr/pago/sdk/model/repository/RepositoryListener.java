package sr.pago.sdk.model.repository;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import sr.pago.sdk.model.dto.CardPaymentError;

/**
 * Callback contract for repository operations; a DTO success may be null, and errors arrive either
 * as an error code and a message or as a parsed card payment error.
 */
public interface RepositoryListener<DTO> {

    void onSuccess(@Nullable DTO t);

    void onError(@NonNull String code, String message);

    void onError(CardPaymentError cardPaymentError);

}
