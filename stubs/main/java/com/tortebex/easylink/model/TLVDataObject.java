// Stand-in for the PAX D180 device SDK (EasyLink): one tag and its value, as given to setData.
package com.tortebex.easylink.model;

public class TLVDataObject {

  private byte[] tag;
  private byte[] value;

  public TLVDataObject() {
  }

  public TLVDataObject(byte[] tag, byte[] value) {
    this.tag = tag;
    this.value = value;
  }

  public byte[] getTag() {
    return tag;
  }

  public void setTag(byte[] tag) {
    this.tag = tag;
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return hex(tag) + "=" + hex(value);
  }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(String.format("%02X", b));
    }
    return builder.toString();
  }
}
