/*
 * Gson maps an API error object into this class, which callers only read through getters. toString
 * renders it as JSON-like text, quoting a present string, writing a bare null for a missing one,
 * and nesting the Details text.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "error" object of an API response: a code, a description and an optional detail message.
 */
public class Failure implements Serializable {

    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The JSON key is "detail", and toString prints "detail" too, so the field name details
     * appears in neither.
     */
    @SerializedName("detail")
    @Expose
    private Details details;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Details getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "{" +
                "\"code\" : " + (code == null ? null : "\"" + code + "\"") +
                ",\"description\" : " + (description == null ? null : "\"" + description + "\"") +
                ",\"detail\" : " + details +
                "}";
    }

    /**
     * Serializable because Failure is: serializing a Failure that holds non-null details would
     * otherwise throw NotSerializableException.
     */
    public static class Details implements Serializable {

        @SerializedName("message")
        @Expose
        public String message;

        @Override
        public String toString() {
            return "{" +
                    "\"message\" : " + (message == null ? null : "\"" + message + "\"") +
                    "}";
        }
    }
}
