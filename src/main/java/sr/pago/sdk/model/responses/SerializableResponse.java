/*
 * Base of the response classes that share one JSON envelope of success and error. Each subclass
 * adds its own result field beside these two.
 */
package sr.pago.sdk.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sr.pago.sdk.model.dto.Failure;

public class SerializableResponse implements Serializable {

    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * Null when the JSON has no error key. Likewise, success is false when its key is absent.
     */
    @SerializedName("error")
    @Expose
    private Failure failure;

    public boolean isSuccess() {
        return success;
    }

    public Failure getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        return "{" +
                "\"success\" : " + success +
                ",\"failure\" : " + failure +
                '}';
    }
}
