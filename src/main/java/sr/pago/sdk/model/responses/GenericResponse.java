/*
 * Wraps a caller-chosen payload type under a success flag. Because DTO is erased at runtime, Gson
 * needs a TypeToken carrying the full generic type to fill result.
 */
package sr.pago.sdk.model.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class GenericResponse<DTO> implements Serializable {

    @SerializedName("success")
    @Expose
    private boolean success;
    /**
     * Filled from either the result key or the error key, so one DTO type must fit both; if both
     * appear, Gson keeps the last one it reads.
     */
    @SerializedName(value = "result", alternate = "error")
    @Expose
    private DTO result;

    public boolean isSuccess() {
        return success;
    }

    public DTO getResult() {
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        return "{" +
                "success=" + success +
                ", result=" + result +
                '}';
    }

}
