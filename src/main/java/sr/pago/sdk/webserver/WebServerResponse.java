/*
 * Models the JSON body of each web server reply: a success flag plus a code, message and detail,
 * placed under result on success or under error on failure. The constructor chooses the branch,
 * and Gson serializes only the fields that end up non-null.
 */
package sr.pago.sdk.webserver;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WebServerResponse<T> implements Serializable {
    @SerializedName("success")
    @Expose
    private Boolean success;
    @SerializedName("result")
    @Expose
    private Result<T> result;
    @SerializedName("error")
    @Expose
    private Result<T> error;

    /**
     * A null success leaves both result and error null, so the JSON holds nothing but what the
     * setters add. For example, (false, "INVALID_PORT", null, null) sets only error, with that
     * code, and (true, null, null, null) sets neither, leaving just "success":true.
     */
    public WebServerResponse(Boolean success, String resultCode, String resultMessage, T resultDetail){
        this.success = success;
        if(success != null){
            if(success){
                if(resultCode == null && resultMessage == null && resultDetail == null){
                    this.result = null;
                }else{
                    this.result = new Result<>(resultCode, resultMessage, resultDetail);
                }
            }else{
                if(resultCode == null && resultMessage == null && resultDetail == null){
                    this.error = null;
                }else{
                    this.error = new Result<>(resultCode, resultMessage, resultDetail);
                }
            }
        }
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Result<T> getResult() {
        return result;
    }

    public void setResult(Result<T> result) {
        this.result = result;
    }

    public Result<T> getError() {
        return error;
    }

    public void setError(Result<T> error) {
        this.error = error;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing WebServerResponse; it
     * declares its own T, separate from the outer one.
     */
    public class Result<T> implements Serializable{
        @SerializedName("code")
        @Expose
        private String code;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("detail")
        @Expose
        private T detail;

        public Result(String code, String message, T detail) {
            this.code = code;
            this.message = message;
            this.detail = detail;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public T getDetail() {
            return detail;
        }

        public void setDetail(T detail) {
            this.detail = detail;
        }
    }
}
