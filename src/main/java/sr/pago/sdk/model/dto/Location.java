/*
 * Built only through the constructor, with no setters or getters. Gson writes both floats, and
 * toString prints them unquoted through Float.toString, so a latitude of 19.5 appears as 19.5.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Coordinates of the device that sent a payment.
 */
public class Location {

    @SerializedName("latitude")
    @Expose
    private float latitude;
    @SerializedName("longitude")
    @Expose
    private float longitude;

    public Location(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "{" +
                "\"latitude\" : " + latitude +
                ",\"longitude\" : " + longitude +
                "}";
    }
}
