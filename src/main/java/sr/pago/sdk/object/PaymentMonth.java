package sr.pago.sdk.object;

import java.io.Serializable;

/**
 * One instalment option: months, commission rate in percent, the raw total and the amount per
 * month.
 */
public class PaymentMonth implements Serializable {

  private int months;
  private double commission;
  private double raw;
  private double perMonth;

  public int getMonths() {
    return months;
  }

  public void setMonths(int months) {
    this.months = months;
  }

  public double getCommission() {
    return commission;
  }

  public void setCommission(double commission) {
    this.commission = commission;
  }

  public double getRaw() {
    return raw;
  }

  public void setRaw(double raw) {
    this.raw = raw;
  }

  public double getMoneyPerMonth() {
    return perMonth;
  }

  public void setPerMonth(double perMonth) {
    this.perMonth = perMonth;
  }

  /**
   * What the merchant receives: the raw total less the commission.
   */
  public double getNet() {
    // Example: raw 1000 with commission 3.5 gives 1000 - 35 = 965. commission is a percent, not a
    // fraction; perMonth is stored, not derived here.
    return raw - raw * commission / 100;
  }
}
