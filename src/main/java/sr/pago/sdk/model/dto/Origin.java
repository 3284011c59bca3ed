/*
 * Filled by setters and read only by Gson and toString. toString nests the toString of the Reader
 * and of the Location, printing null for each one not set, and quotes the IP.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Where a payment comes from: the reader, the device IP and its location.
 */
public class Origin {

    /**
     * The JSON key is "device", but the value is the Reader info.
     */
    @SerializedName("device")
    @Expose
    private Reader device;
    @SerializedName("ip")
    @Expose
    private String ip;
    @SerializedName("location")
    @Expose
    private Location location;

    public void setDevice(Reader device) {
        this.device = device;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "{" +
                "\"device\" : " + device +
                ",\"ip\" : " + (ip == null ? null : "\"" + ip + "\"") +
                ",\"location\" : " + location +
                "}";
    }
}
