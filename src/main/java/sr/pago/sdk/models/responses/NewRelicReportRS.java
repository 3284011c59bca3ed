package sr.pago.sdk.models.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Success body of the metrics collector.
 */
public class NewRelicReportRS {

  /**
   * Primitive, so it reads as false when the key is absent.
   */
  @SerializedName("success")
  private boolean success;
  @SerializedName("uuid")
  private String uuid;
}
