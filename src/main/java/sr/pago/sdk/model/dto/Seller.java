/*
 * Filled field by field through setters and read back only by Gson and toString, since it has no
 * getters. The id is a primitive, so it reads 0 until setId is called and is still written.
 * toString prints the id bare and each string quoted, or null when unset.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Seller block of a switch payment request: the account's contact data and its affiliation.
 */
public class Seller implements Serializable {

    /**
     * Because this is a primitive int, Gson writes 0 for a seller whose id was never set rather
     * than leaving the key out.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("street")
    @Expose
    private String street;
    @SerializedName("phoneNumber")
    @Expose
    private String phoneNumber;
    @SerializedName("postalCode")
    @Expose
    private String postalCode;
    @SerializedName("prosaId")
    @Expose
    private String prosaId;
    @SerializedName("merchantType")
    @Expose
    private String merchantType;
    /**
     * The JSON key matches the field name, unlike the snake_case keys of the card block.
     */
    @SerializedName("affiliationName")
    @Expose
    private String affiliationName;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setProsaId(String prosaId) {
        this.prosaId = prosaId;
    }

    public void setMerchantType(String merchantType) {
        this.merchantType = merchantType;
    }

    public void setAffiliationName(String affiliationName) {
        this.affiliationName = affiliationName;
    }

    @Override
    public String toString() {
        // Worked example: after only setId(7) and setName("Shop"), the text starts {"id" :
        // 7,"name" : "Shop","email" : null, and every later field is null too.
        return "{" +
                "\"id\" : " + id +
                ",\"name\" : " + (name == null ? null : "\"" + name + "\"") +
                ",\"email\" : " + (email == null ? null : "\"" + email + "\"") +
                ",\"street\" : " + (street == null ? null : "\"" + street + "\"") +
                ",\"phoneNumber\" : " + (phoneNumber == null ? null : "\"" + phoneNumber + "\"") +
                ",\"postalCode\" : " + (postalCode == null ? null : "\"" + postalCode + "\"") +
                ",\"prosaId\" : " + (prosaId == null ? null : "\"" + prosaId + "\"") +
                ",\"merchantType\" : " + (merchantType == null ? null : "\"" + merchantType + "\"") +
                ",\"affiliationName\" : " + (affiliationName == null ? null : "\"" + affiliationName + "\"") +
                "}";
    }
}
