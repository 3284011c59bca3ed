/*
 * Holds the fields of a payment request as a Gson-mapped, Java-serializable bean. Callers fill it
 * through the setters, Gson writes each field under the JSON key named by its @SerializedName, and
 * toString renders the same keys in a JSON-like layout.
 */
package sr.pago.sdk.model.requests;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import sr.pago.sdk.model.dto.Aggregator;
import sr.pago.sdk.model.dto.Seller;
import sr.pago.sdk.model.dto.SwitchCard;
import sr.pago.sdk.model.dto.Terminal;

public class SwitchPaymentRQ implements Serializable {
    @SerializedName("authorizationAmount")
    @Expose
    private float authorizationAmount;
    /**
     * Numeric fields left unset stay 0 and booleans stay false; as primitives they are always
     * written, so 0 or false cannot be told apart from a value that was never set.
     */
    @SerializedName("currencyId")
    @Expose
    private int currencyId;
    @SerializedName("transactionUniqueId")
    @Expose
    private int transactionUniqueId;
    @SerializedName("processorType")
    @Expose
    private int processorType;
    /**
     * Terminal, card, aggregator and seller are nested objects. When they are null, Gson leaves
     * them out by default unless serializeNulls is enabled.
     */
    @SerializedName("terminal")
    @Expose
    private Terminal terminal;
    @SerializedName("paymentType")
    @Expose
    private int paymentType;
    @SerializedName("card")
    @Expose
    private SwitchCard card;
    @SerializedName("aggregator")
    @Expose
    private Aggregator aggregator;
    @SerializedName("seller")
    @Expose
    private Seller seller;
    @SerializedName("checkin")
    @Expose
    private boolean checkin;
    @SerializedName("manual")
    @Expose
    private boolean manual;

    public float getAuthorizationAmount() {
        return authorizationAmount;
    }

    public void setAuthorizationAmount(float authorizationAmount) {
        this.authorizationAmount = authorizationAmount;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public int getTransactionUniqueId() {
        return transactionUniqueId;
    }

    public void setTransactionUniqueId(int transactionUniqueId) {
        this.transactionUniqueId = transactionUniqueId;
    }

    public int getProcessorType() {
        return processorType;
    }

    public void setProcessorType(int processorType) {
        this.processorType = processorType;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    public void setTerminal(Terminal terminal) {
        this.terminal = terminal;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public SwitchCard getCard() {
        return card;
    }

    public void setCard(SwitchCard card) {
        this.card = card;
    }

    public Aggregator getAggregator() {
        return aggregator;
    }

    public void setAggregator(Aggregator aggregator) {
        this.aggregator = aggregator;
    }

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public boolean isCheckin() {
        return checkin;
    }

    public void setCheckin(boolean checkin) {
        this.checkin = checkin;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    @NonNull
    @Override
    public String toString() {
        // Nested objects are joined in through their own toString and print as null when unset.
        // The output is therefore JSON only as far as those nested strings are; checkin and manual
        // print as true or false.
        return "{" +
                "\"authorizationAmount\" : " + authorizationAmount +
                ",\"currencyId\" : " + currencyId +
                ",\"transactionUniqueId\" : " + transactionUniqueId +
                ",\"processorType\" : " + processorType +
                ",\"terminal\" : " + terminal +
                ",\"paymentType\" : " + paymentType +
                ",\"card\" : " + card +
                ",\"aggregator\" : " + aggregator +
                ",\"seller\" : " + seller +
                ",\"checkin\" : " + checkin +
                ",\"manual\" : " + manual +
                '}';
    }
}
