/*
 * Reads the server time response: the result key becomes a ServerTime, and success and error are
 * inherited.
 */
package sr.pago.sdk.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import sr.pago.sdk.model.dto.ServerTime;

public class ServerTimeRS extends SerializableResponse {

    @SerializedName("result")
    @Expose
    private ServerTime serverTime;

    public ServerTime getServerTime() {
        return serverTime;
    }

    @Override
    public String toString() {
        return "{" +
                "\"serverTime\" : " + serverTime +
                '}';
    }
}
