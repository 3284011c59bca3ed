// Stand-in for the PAX D180 device SDK (EasyLink): receives the JSON progress reports of a
// transaction running on the device.
package com.tortebex.easylink.listener;

public interface IReportListener {

  byte[] onReport(byte[] report);
}
