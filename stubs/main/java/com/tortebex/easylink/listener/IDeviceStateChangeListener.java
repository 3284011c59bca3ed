// Stand-in for the PAX D180 device SDK (EasyLink): told when the device connection ends.
package com.tortebex.easylink.listener;

public interface IDeviceStateChangeListener {

  void onDisconnect();
}
