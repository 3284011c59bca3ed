// Stand-in for the Newland ME30 device SDK: the driver that connects to a bonded reader's Bluetooth
// address. Its static setters are the reader's side for tests and the example: its information
// and battery, the card presented to it (swiped or inserted), and switching it off.
package com.newland.me;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.Set;

import sr.pago.sdk.utils.Logger;

/** connect throws IllegalStateException for an address that is not a bonded device. */
public class ME30Driver implements DeviceDriver {

  private static final String TAG = "ME30Driver";

  static final Object lock = new Object();
  static ME30Device.Card presentedCard;
  static String serialNumber = "N3000001";
  static String appVersion = "1.0.0";
  static String bootVersion = "1.0.0";
  static String electricBattery = "100";
  static BatteryInfoResult.ChargeStatus chargeStatus = BatteryInfoResult.ChargeStatus.NOT_CHARGING;
  static BatteryInfoResult.UsbStatus usbStatus = BatteryInfoResult.UsbStatus.DISCONNECTED;
  private static ME30Device connected;

  /**
   * Unlike the real driver, this opens no Bluetooth link: any address Android lists as bonded
   * connects, even with no reader switched on.
   */
  @Override
  public Device connect(Context context, BlueToothV100ConnParams params,
                        DeviceEventListener<ConnectionCloseEvent> closeListener) {
    String address = params.getAddress();
    if (!BluetoothAdapter.checkBluetoothAddress(address) || !isBonded(address)) {
      throw new IllegalStateException("El lector " + address + " no está vinculado");
    }
    Logger.logDebug(TAG, "connect: " + address);
    connected = new ME30Device(closeListener);
    return connected;
  }

  private static boolean isBonded(String address) {
    Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    return bonded != null && bonded.stream().anyMatch(device -> device.getAddress().equals(address));
  }


  public static void setDeviceInfo(String serialNumber, String appVersion, String bootVersion) {
    ME30Driver.serialNumber = serialNumber;
    ME30Driver.appVersion = appVersion;
    ME30Driver.bootVersion = bootVersion;
  }

  public static void setBattery(String electricBattery, BatteryInfoResult.ChargeStatus chargeStatus,
                                BatteryInfoResult.UsbStatus usbStatus) {
    ME30Driver.electricBattery = electricBattery;
    ME30Driver.chargeStatus = chargeStatus;
    ME30Driver.usbStatus = usbStatus;
  }

  /** Swipes a card with these tracks while (or before) the reader waits for a card. */
  public static void presentSwipeCard(String track1, String track2) {
    present(new ME30Device.Card(null, track1, track2));
  }

  /** Inserts a chip card whose EMV data (BER-TLV, in hex) the reader's kernel reads. */
  public static void presentChipCard(String emvTlvHex) {
    present(new ME30Device.Card(ME30Device.toBytes(emvTlvHex), null, null));
  }

  private static void present(ME30Device.Card card) {
    synchronized (lock) {
      presentedCard = card;
      lock.notifyAll();
    }
  }

  /** Switches the connected reader off: its connection closes. */
  public static void powerOff() {
    if (connected != null) {
      connected.close();
      connected = null;
    }
  }
}
