/*
 * Gson-filled cash option: type, fixed and variable amounts and detail held as strings, plus an
 * integer loan id and discount. Only getters exist, so values come entirely from the response.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class Cash{

@SerializedName("type")
@Expose
private String type;
@SerializedName("fixed")
@Expose
private String fixed;
@SerializedName("variable")
@Expose
private String variable;
@SerializedName("detail")
@Expose
private String detail;
/**
 * Primitive int, so a response without loan_id yields 0, which cannot be told apart from an
 * explicit 0; the same holds for discount.
 */
@SerializedName("loan_id")
@Expose
private int loanId;
@SerializedName("discount")
@Expose
private int discount;

    public String getType() {
        return type;
    }

    public String getFixed() {
        return fixed;
    }

    public String getVariable() {
        return variable;
    }

    public String getDetail() {
        return detail;
    }

    public int getLoanId() {
        return loanId;
    }

    public int getDiscount() {
        return discount;
    }

    /**
     * Integer fields are printed unquoted; null strings print as bare null.
     */
    @Override
    public String toString() {
        return "{" +
                "\"type\" : " + (type == null ? null : "\"" + type + "\"") +
                ",\"fixed\" : " + (fixed == null ? null : "\"" + fixed + "\"") +
                ",\"variable\" : " + (variable == null ? null : "\"" + variable + "\"") +
                ",\"detail\" : " + (detail == null ? null : "\"" + detail + "\"") +
                ",\"loanId\" : " + loanId +
                ",\"discount\" : " + discount +
                "}";
    }
}
