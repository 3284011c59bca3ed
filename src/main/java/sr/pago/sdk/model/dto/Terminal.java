/*
 * Pairs a terminal id with a device firmware string. Implementing Serializable lets instances go
 * through Java object serialization, while Gson uses the annotated keys terminalId and
 * deviceFirmware.
 */
package sr.pago.sdk.model.dto;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Terminal implements Serializable {


    @SerializedName("terminalId")
    @Expose
    private String terminalId;
    @SerializedName("deviceFirmware")
    @Expose
    private String deviceFirmware;

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getDeviceFirmware() {
        return deviceFirmware;
    }

    public void setDeviceFirmware(String deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    /**
     * Quotes each value when set and prints null otherwise; for example, only terminalId T1 gives
     * "terminalId" : "T1","deviceFirmware" : null.
     */
    @NonNull
    @Override
    public String toString() {
        return "{" +
                "\"terminalId\" : "  +  (terminalId==null?null:"\"" + terminalId + "\"")  + "," +
                "\"deviceFirmware\" : "  +  (deviceFirmware==null?null:"\"" + deviceFirmware + "\"")  + "}";
    }
}
