// Stand-in for the Newland ME30 device SDK: the reader's battery state.
package com.newland.mtype;

public class BatteryInfoResult {

  public enum ChargeStatus { CHARGING, NOT_CHARGING }

  public enum UsbStatus { CONNECTED, DISCONNECTED }

  private final String electricBattery;
  private final ChargeStatus chargeStatus;
  private final UsbStatus usbStatus;

  public BatteryInfoResult(String electricBattery, ChargeStatus chargeStatus, UsbStatus usbStatus) {
    this.electricBattery = electricBattery;
    this.chargeStatus = chargeStatus;
    this.usbStatus = usbStatus;
  }

  public String getElectricBattery() {
    return electricBattery;
  }

  public ChargeStatus getChargeStatus() {
    return chargeStatus;
  }

  public UsbStatus getUsbStatus() {
    return usbStatus;
  }
}
