package com.srpago.sdkentities.reader.interfaces;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;

import java.util.List;

/**
 * Implemented by the host app to follow a card payment: progress with the screen to show, the
 * error, or the approved transaction with its documents.
 */
public interface PaymentListener {

  /**
   * fragment may be null.
   */
  void onUpdateMessage(SrPagoDefinitions.Status status, @Nullable Fragment fragment);

  void onPaymentError(SrPagoDefinitions.Error error, String message);

  /**
   * documents may be null as well as empty.
   */
  void onPaymentSuccess(SrPagoTransaction transaction, @Nullable List<SPTransactionDocument> documents);

  /**
   * May return null.
   */
  @Nullable
  Bundle getSignatureViewCustomAttributes();
}
