/*
 * Gson-mapped card BIN details: brand, type, country code and bank name, all strings. There is no
 * constructor or setter, so Gson fills the fields; toString quotes each present value and prints a
 * missing one as bare null.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class BinInfo{

@SerializedName("cardBrand")
@Expose
private String cardBrand;
@SerializedName("cardType")
@Expose
private String cardType;
@SerializedName("countryCode")
@Expose
private String countryCode;
@SerializedName("bankName")
@Expose
private String bankName;
    @Override
    public String toString() {
        return "{" +
                "\"cardBrand\" : " + (cardBrand == null ? null : "\"" + cardBrand + "\"") +
                ",\"cardType\" : " + (cardType == null ? null : "\"" + cardType + "\"") +
                ",\"countryCode\" : " + (countryCode == null ? null : "\"" + countryCode + "\"") +
                ",\"bankName\" : " + (bankName == null ? null : "\"" + bankName + "\"") +
                "}";
    }
}
