/*
 * Three nested levels, CardPaymentError, then Error, then Detail, follow the error JSON that Gson
 * reads through the @SerializedName keys. Only error, code, detail and message have setters, so a
 * locally built error can fill those. description, emvResponse and issuerScriptData have getters
 * only. Each toString embeds the inner level's toString, and a missing level prints as null.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed request, parsed from the HTTP error response or built locally for
 * transport errors. For declined chip cards the detail carries the issuer's EMV response.
 */
public class CardPaymentError {

    /**
     * Null when the body has no error key, so callers must check it before calling
     * getError().getCode().
     */
    @SerializedName("error")
    @Expose
    private Error error;

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{" +
                "\"error\" : " + error +
                "}";
    }

    /**
     * Static nested class, so it is created without an enclosing CardPaymentError instance.
     */
    public static class Error {

        @SerializedName("code")
        @Expose
        private String code;
        @SerializedName("description")
        @Expose
        private String description;
        @SerializedName("detail")
        @Expose
        private Detail detail;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        public Detail getDetail() {
            return detail;
        }

        public void setDetail(Detail detail) {
            this.detail = detail;
        }

        /**
         * For example, code "E1" with nothing else set prints {"code" : "E1","description" :
         * null,"detail" : null}.
         */
        @Override
        public String toString() {
            return "{" +
                    "\"code\" : " + (code == null ? null : "\"" + code + "\"") +
                    ",\"description\" : " + (description == null ? null : "\"" + description + "\"") +
                    ",\"detail\" : " + detail +
                    "}";
        }
    }

    public static class Detail {

        @SerializedName("message")
        @Expose
        private String message;
        /**
         * Snake_case in JSON but camelCase in the toString output, so emv_response appears as
         * emvResponse there.
         */
        @SerializedName("emv_response")
        @Expose
        private String emvResponse;
        @SerializedName("issuer_script_data")
        @Expose
        private String issuerScriptData;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getEmvResponse() {
            return emvResponse;
        }

        public String getIssuerScriptData() {
            return issuerScriptData;
        }

        @Override
        public String toString() {
            return "{" +
                    "\"message\" : " + (message == null ? null : "\"" + message + "\"") +
                    ",\"emvResponse\" : " + (emvResponse == null ? null : "\"" + emvResponse + "\"") +
                    ",\"issuerScriptData\" : " + (issuerScriptData == null ? null : "\"" + issuerScriptData + "\"") +
                    "}";
        }
    }
}
