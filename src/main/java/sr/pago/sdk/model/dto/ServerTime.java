/*
 * Carries the server's current date as the raw string Gson reads from the currentDate key;
 * toString quotes it, or prints null when it is absent.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ServerTime {

    @SerializedName("currentDate")
    @Expose
    private String currentDate;

    public String getCurrentDate() {
        return currentDate;
    }

    @Override
    public String toString() {
        return "{" +
                "\"currentDate\" : "  +  (currentDate==null?null:"\"" + currentDate + "\"")  + "}";
    }
}
