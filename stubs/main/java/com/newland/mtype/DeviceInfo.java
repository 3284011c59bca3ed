// Stand-in for the Newland ME30 device SDK: the reader's serial number and versions.
package com.newland.mtype;

public class DeviceInfo {

  private final String sn;
  private final String appVer;
  private final String bootVersion;

  public DeviceInfo(String sn, String appVer, String bootVersion) {
    this.sn = sn;
    this.appVer = appVer;
    this.bootVersion = bootVersion;
  }

  public String getSN() {
    return sn;
  }

  public String getAppVer() {
    return appVer;
  }

  public String getBootVersion() {
    return bootVersion;
  }

  @Override
  public String toString() {
    return "DeviceInfo{sn=" + sn + ", appVer=" + appVer + ", bootVersion=" + bootVersion + "}";
  }
}
