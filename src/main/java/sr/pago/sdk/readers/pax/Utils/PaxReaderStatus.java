package sr.pago.sdk.readers.pax.Utils;

/**
 * A status report that the PAX reader sends as JSON while a transaction runs.
 */
public class PaxReaderStatus {
  /**
   * Nothing here sets these fields, so any one of them stays null when the report leaves it out.
   */
  private String prompts;
  private String currentStatus;
  /**
   * Check jsonData for null before reading status or pinStatus.
   */
  private JsonData jsonData;

  public String getPrompts() {
    return prompts;
  }

  public String getCurrentStatus() {
    return currentStatus;
  }

  public JsonData getJsonData() {
    return jsonData;
  }

  /**
   * Details of a report: the card status while reading, the PIN entry status while asking for it.
   */
  public static class JsonData {
    private String status;
    private String pinStatus;

    public String getStatus() {
      return status;
    }

    public String getPinStatus() {
      return pinStatus;
    }
  }
}
