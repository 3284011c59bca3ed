/*
 * Holds a transaction receipt as Gson reads it from JSON: every field is private with a getter and
 * no setter, so values arrive only through deserialization. Scalar values stay as Strings, exactly
 * as received. reference, card, total, tip and origin are parsed into their own types, with total
 * and tip sharing the Total type. toString renders the same data as JSON-like text.
 */
package sr.pago.sdk.model.dto;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Receipt {

    /**
     * Any key missing from the source JSON leaves its field null. The snake_case and upper-case
     * keys, such as payment_method and ARQC, must match the incoming names exactly for Gson to
     * fill the field.
     */
    @SerializedName("transaction")
    @Expose
    private String transaction;
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("payment_method")
    @Expose
    private String paymentMethod;
    @SerializedName("authorization_code")
    @Expose
    private String authorizationCode;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("reference")
    @Expose
    private Reference reference;
    @SerializedName("card")
    @Expose
    private Card card;
    @SerializedName("total")
    @Expose
    private Total total;
    @SerializedName("tip")
    @Expose
    private Total tip;
    @SerializedName("origin")
    @Expose
    private Origin origin;
    @SerializedName("affiliation")
    @Expose
    private String affiliation;
    @SerializedName("ARQC")
    @Expose
    private String arqc;
    @SerializedName("cryptogram_type")
    @Expose
    private String cryptogramType;
    @SerializedName("AID")
    @Expose
    private String aid;
    @SerializedName("transaction_type")
    @Expose
    private String transactionType;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * A missing hasDevolution key leaves the primitive at false, so a false value cannot tell an
     * explicit false apart from an absent key.
     */
    @SerializedName("hasDevolution")
    @Expose
    private boolean hasDevolution;
    @SerializedName("affiliated_name")
    @Expose
    private String affiliatedName;


    public String getTransaction() {
        return transaction;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getStatus() {
        return status;
    }

    public Reference getReference() {
        return reference;
    }

    public Card getCard() {
        return card;
    }

    public Total getTotal() {
        return total;
    }

    /**
     * Only tip, ARQC and AID are annotated Nullable, but every object getter here returns null
     * when its key was absent, so callers reading total, card or the other values need the same
     * check.
     */
    @Nullable
    public Total getTip() {
        return tip;
    }

    public Origin getOrigin() {
        return origin;
    }

    public String getAffiliation() {
        return affiliation;
    }

    @Nullable
    public String getARQC() {
        return arqc;
    }

    public String getCryptogramType() {
        return cryptogramType;
    }

    @Nullable
    public String getAID() {
        return aid;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getUrl() {
        return url;
    }

    public boolean isHasDevolution() {
        return hasDevolution;
    }

    public String getAffiliatedName() {
        return affiliatedName;
    }

    /**
     * Strings are quoted when present, and nested objects are written through their own toString
     * without added quotes; an absent nested object prints as null. For example, a receipt with
     * only status set to OK gives "status" : "OK", with reference, card and the rest shown as null
     * and hasDevolution as false.
     */
    @Override
    public String toString() {
        return "{" +
                "\"transaction\" : "  +  (transaction==null?null:"\"" + transaction + "\"")  + "," +
                "\"timestamp\" : "  +  (timestamp==null?null:"\"" + timestamp + "\"")  + "," +
                "\"paymentMethod\" : "  +  (paymentMethod==null?null:"\"" + paymentMethod + "\"")  + "," +
                "\"authorizationCode\" : "  +  (authorizationCode==null?null:"\"" + authorizationCode + "\"")  + "," +
                "\"status\" : "  +  (status==null?null:"\"" + status + "\"")  + "," +
                "\"reference\" : "  +  reference   + "," +
                "\"card\" : "  +  card   + "," +
                "\"total\" : "  +  total   + "," +
                "\"tip\" : "  +  tip   + "," +
                "\"origin\" : "  +  origin   + "," +
                "\"affiliation\" : "  +  (affiliation==null?null:"\"" + affiliation + "\"")  + "," +
                "\"arqc\" : "  +  (arqc==null?null:"\"" + arqc + "\"")  + "," +
                "\"cryptogramType\" : "  +  (cryptogramType==null?null:"\"" + cryptogramType + "\"")  + "," +
                "\"aid\" : "  +  (aid==null?null:"\"" + aid + "\"")  + "," +
                "\"transactionType\" : "  +  (transactionType==null?null:"\"" + transactionType + "\"")  + "," +
                "\"url\" : "  +  (url==null?null:"\"" + url + "\"")  + "," +
                "\"hasDevolution\" : "  +  hasDevolution   + "," +
                "\"affiliatedName\" : "  +  (affiliatedName==null?null:"\"" + affiliatedName + "\"")  + "}";
    }
}
