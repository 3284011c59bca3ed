// Stand-in for the PAX D180 device SDK (EasyLink): the description of the device to connect to.
package com.tortebex.easylink.device;

public class DeviceInfo {

  public enum CommType { BLUETOOTH }

  private final String name;
  private final String address;

  public DeviceInfo(CommType commType, String name, String address) {
    this.name = name;
    this.address = address;
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }
}
