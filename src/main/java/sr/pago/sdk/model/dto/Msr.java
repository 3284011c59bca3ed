/*
 * Holds three strings passed to the constructor, which Gson serializes under msr_1, msr_2 and
 * msr_3; toString instead labels them msr1 to msr3, quoting present values and printing null
 * unquoted.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Msr {

   @SerializedName("msr_1")
   @Expose
   private String msr1;
   @SerializedName("msr_2")
   @Expose
   private String msr2;
   @SerializedName("msr_3")
   @Expose
   private String msr3;



    public Msr(String msr1, String msr2, String msr3) {
        this.msr1 = msr1;
        this.msr2 = msr2;
        this.msr3 = msr3;
    }


    @Override
    public String toString() {
        return "{" +
                "\"msr1\" : " + (msr1 == null ? null : "\"" + msr1 + "\"") +
                ",\"msr2\" : " + (msr2 == null ? null : "\"" + msr2 + "\"") +
                ",\"msr3\" : " + (msr3 == null ? null : "\"" + msr3 + "\"") +
                "}";
    }
}
