// Stand-in for the Newland ME30 device SDK: the Bluetooth address to connect to.
package com.newland.mtypex.bluetooth;

public class BlueToothV100ConnParams {

  private final String address;

  public BlueToothV100ConnParams(String address) {
    this.address = address;
  }

  public String getAddress() {
    return address;
  }
}
