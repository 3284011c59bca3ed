/*
 * Holds an application key and a transaction string set in the constructor; Gson writes them under
 * application_key and transaction, while toString labels the first applicationKey.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class External {

    @SerializedName("application_key")
    @Expose
    private String applicationKey;
    @SerializedName("transaction")
    @Expose
    private String transaction;

    public External(String applicationKey, String transaction) {
        this.applicationKey = applicationKey;
        this.transaction = transaction;
    }


    @Override
    public String toString() {
        return "{" +
                "\"applicationKey\" : " + (applicationKey == null ? null : "\"" + applicationKey + "\"") +
                ",\"transaction\" : " + (transaction == null ? null : "\"" + transaction + "\"") +
                "}";
    }
}
