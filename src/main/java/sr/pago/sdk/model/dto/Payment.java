/*
 * Request payload built through setters: external application data, a reference, the charge total,
 * a tip and an origin. Gson writes each part under its serialized name, and a part whose setter
 * was never called stays null.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payment {

    @SerializedName("external")
    @Expose
    private External external;
    @SerializedName("reference")
    @Expose
    private Reference reference;
    @SerializedName("total")
    @Expose
    private Total charge;
    @SerializedName("tip")
    @Expose
    private Total tip;
    @SerializedName("origin")
    @Expose
    private Origin origin;

    public void setExternal(External external) {
        this.external = external;
    }

    public void setReference(Reference reference) {
        this.reference = reference;
    }

    /**
     * Stored in the field charge, but Gson writes it under the key total, and toString uses the
     * label total as well.
     */
    public void setTotal(Total total) {
        this.charge = total;
    }

    /**
     * The tip uses the same Total type as the charge.
     */
    public void setTip(Total tip) {
        this.tip = tip;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    @Override
    public String toString() {
        return "{" +
                "\"external\" : " + external +
                ",\"reference\" : " + reference +
                ",\"total\" : " + charge +
                ",\"tip\" : " + tip +
                ",\"origin\" : " + origin +
                '}';
    }
}
