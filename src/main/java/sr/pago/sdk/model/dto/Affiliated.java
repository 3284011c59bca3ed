/*
 * Gson-mapped holder for one user value set in the constructor; toString renders it as JSON-like
 * text, printing a null user as bare null.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Affiliated{

@SerializedName("user")
@Expose
private String user;

    public Affiliated(String user) {
        this.user = user;
    }


    @Override
    public String toString() {
        return "{" +
                "\"user\" : " + (user == null ? null : "\"" + user + "\"") +
                "}";
    }
}
