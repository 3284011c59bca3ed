// Stand-in for the Newland ME30 device SDK: the EMV data of the running transaction, read from the
// card and added by the kernel, by tag. A tag the transaction lacks reads as empty (0 for numbers).
package com.newland.mtype.module.common.emv;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class EmvTransInfo {

  private final Map<String, byte[]> data;

  /** The data is keyed by tag in upper-case hex, such as "9F02". */
  public EmvTransInfo(Map<String, byte[]> data) {
    this.data = data;
  }

  public byte[] getAid_card() {
    return bytes("4F");
  }

  public String getApplicationLabel() {
    return text("50");
  }

  public byte[] getTrack_2_eqv_data() {
    return bytes("57");
  }

  public String getCardNo() {
    return numeric("5A").replace("F", "");
  }

  public byte[] getApplicationInterchangeProfile() {
    return bytes("82");
  }

  public byte[] getDedicatedFileName() {
    return bytes("84");
  }

  public byte[] getTerminalVerificationResults() {
    return bytes("95");
  }

  public String getTransactionDate() {
    return numeric("9A");
  }

  public byte[] getTransaction_status_information() {
    return bytes("9B");
  }

  public int getTransactionType() {
    byte[] value = bytes("9C");
    return value.length == 0 ? 0 : value[0] & 0xFF;
  }

  public String getCardholderName() {
    return text("5F20");
  }

  public String getAppEffectiveDate() {
    return numeric("5F25");
  }

  public String getTransactionCurrencyCode() {
    return numeric("5F2A");
  }

  public String getCardSequenceNumber() {
    return numeric("5F34");
  }

  public String getAmountAuthorisedNumeric() {
    return numeric("9F02");
  }

  public String getAmountOtherNumeric() {
    return numeric("9F03");
  }

  public byte[] getAppVersionNumberTerminal() {
    return bytes("9F09");
  }

  public byte[] getIssuerApplicationData() {
    return bytes("9F10");
  }

  public String getAppPreferredName() {
    return text("9F12");
  }

  public String getTerminalCountryCode() {
    return numeric("9F1A");
  }

  public String getInterface_device_serial_number() {
    return text("9F1E");
  }

  public byte[] getAppCryptogram() {
    return bytes("9F26");
  }

  public byte getCryptogramInformationData() {
    byte[] value = bytes("9F27");
    return value.length == 0 ? 0 : value[0];
  }

  public byte[] getTerminal_capabilities() {
    return bytes("9F33");
  }

  public byte[] getCvmRslt() {
    return bytes("9F34");
  }

  public String getTerminalType() {
    return numeric("9F35");
  }

  public byte[] getAppTransactionCounter() {
    return bytes("9F36");
  }

  public byte[] getUnpredictableNumber() {
    return bytes("9F37");
  }

  private byte[] bytes(String tag) {
    byte[] value = data.get(tag);
    return value == null ? new byte[0] : value;
  }

  private String text(String tag) {
    return new String(bytes(tag), StandardCharsets.US_ASCII);
  }

  private String numeric(String tag) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes(tag)) {
      builder.append(String.format("%02X", b));
    }
    return builder.toString();
  }
}
