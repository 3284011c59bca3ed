package sr.pago.sdk.interfaces;

/**
 * Receives the captured signature as Base64; empty or null when none was captured.
 */
public interface OnSignatureCompleteListener {
  /**
   * Check for both null and empty before decoding.
   */
  void onSignatureProcessComplete(String signatureBase64);
}
