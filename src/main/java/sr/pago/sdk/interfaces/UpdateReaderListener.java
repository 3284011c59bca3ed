package sr.pago.sdk.interfaces;

/**
 * Progress and outcome of a reader firmware update.
 */
public interface UpdateReaderListener {
  void onUpdateSuccess();

  void onUpdateFailure();

  /**
   * Progress is passed as a whole number of percent.
   */
  void onUpdateProgress(int percentage);
}
