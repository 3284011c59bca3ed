/*
 * Set once by the constructor, or filled by Gson. toString quotes each value or prints null, so
 * new Reference(null, "Coffee") gives {"number" : null,"description" : "Coffee"}.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The caller's reference for a payment: an optional number and a free description.
 */
public class Reference {

    @SerializedName("number")
    @Expose
    private String number;
    @SerializedName("description")
    @Expose
    private String description;

    /**
     * Either argument may be null; only the description can be read back.
     */
    public Reference(String number, String description) {
        this.number = number;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "{" +
                "\"number\" : " + (number == null ? null : "\"" + number + "\"") +
                ",\"description\" : " + (description == null ? null : "\"" + description + "\"") +
                "}";
    }
}
