// Stand-in for the Newland ME30 device SDK: a connected reader and its modules.
package com.newland.mtype;

public interface Device {

  /** Returns the CardReader, Swiper, EmvModule or LCD module of the reader. */
  Object getStandardModule(ModuleType type);

  void cancelCurrentExecute();

  DeviceInfo getDeviceInfo();

  BatteryInfoResult getBatteryInfo();

  boolean isAlive();
}
