/*
 * Gson-filled response grouping BIN details, a list of promotions and a cash option. The list
 * starts null and stays null when the response has no promotions key. toString prints binInfo and
 * cash through their own toString.
 */
package sr.pago.sdk.model.dto;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class PartialPaymentPromotion{

@SerializedName("binInfo")
@Expose
private BinInfo binInfo;
@SerializedName("promotions")
@Expose
private List<Promotion> promotions = null;
@SerializedName("cash")
@Expose
private Cash cash;

    public BinInfo getBinInfo() {
        return binInfo;
    }

    public List<Promotion> getPromotions() {
        return promotions;
    }

    public Cash getCash() {
        return cash;
    }

    @Override
    public String toString() {
        return "{" +
                "\"binInfo\" : " + binInfo +
                ",\"cash\" : " + cash +
                "}";
    }
}
