package sr.pago.sdk.models.interfaces;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

import sr.pago.sdk.models.responses.NewRelicReportRS;

/**
 * Metrics collector API. The event path is relative, so a base URL that carries an account path
 * (ending in "/") keeps it.
 */
public interface AppServices {

  /**
   * The key is sent in the X-Insert-Key header on each call; the map is serialized as the JSON
   * body.
   */
  @POST("events")
  Call<NewRelicReportRS> sendReport(@Header("X-Insert-Key") String apiKey, @Body Map<String, Object> report);
}
