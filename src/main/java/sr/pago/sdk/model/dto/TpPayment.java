/*
 * Collects the parts of a payment for Gson to serialize: nested Total, Payment, TpCard, Msr,
 * Affiliated and Origin objects alongside the emv, months, token and entryMode strings. Each is
 * set through its own setter, in any order. Every field is written under the key in its
 * SerializedName, and anything never set stays null. Only entryMode and origin have getters, so
 * the others can be inspected only through toString or the serialized output.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TpPayment {

    @SerializedName("total")
    @Expose
    private Total total;
    @SerializedName("payment")
    @Expose
    private Payment payment;
    @SerializedName("card")
    @Expose
    private TpCard card;
    @SerializedName("emv")
    @Expose
    private String emv;
    @SerializedName("msr")
    @Expose
    private Msr msr;
    @SerializedName("affiliated")
    @Expose
    private Affiliated affiliated;
    /**
     * months is a String, not a number, so whatever text the caller passes is sent and printed as
     * given.
     */
    @SerializedName("months")
    @Expose
    private String months;
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("entryMode")
    @Expose
    private String entryMode;
    @SerializedName("origin")
    @Expose
    private Origin origin;

    /**
     * Setters store the reference they receive, so if a passed object is changed later, the change
     * shows through this payment too.
     */
    public void setTotal(Total total) {
        this.total = total;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public void setCard(TpCard card) {
        this.card = card;
    }

    public void setEmv(String emv) {
        this.emv = emv;
    }

    public void setMsr(Msr msr) {
        this.msr = msr;
    }

    public void setAffiliated(Affiliated affiliated) {
        this.affiliated = affiliated;
    }

    public void setMonths(String months) {
        this.months = months;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Nested objects print through their own toString. Emv, token and months are quoted when
     * present.
     */
    @Override
    public String toString() {
        return "{" +
                "\"total\" : "  +  total   + "," +
                "\"payment\" : "  +  payment   + "," +
                "\"card\" : "  +  card   + "," +
                "\"emv\" : "  +  (emv==null?null:"\"" + emv + "\"")  + "," +
                "\"msr\" : "  +  msr   + "," +
                "\"affiliated\" : "  +  affiliated   + "," +
                "\"token\" : "  +  (token==null?null:"\"" + token + "\"")  + "," +
                "\"months\" : "  +  (months==null?null:"\"" + months + "\"")  + "}";
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }
}
