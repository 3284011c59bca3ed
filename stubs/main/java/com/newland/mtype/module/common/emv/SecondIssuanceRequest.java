// Stand-in for the Newland ME30 device SDK: the issuer's online answer given back to the card.
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {

  private String authorisationResponseCode;
  private byte[] authorisationCode;
  private byte[] issuerAuthenticationData;

  public String getAuthorisationResponseCode() {
    return authorisationResponseCode;
  }

  public void setAuthorisationResponseCode(String authorisationResponseCode) {
    this.authorisationResponseCode = authorisationResponseCode;
  }

  public byte[] getAuthorisationCode() {
    return authorisationCode;
  }

  public void setAuthorisationCode(byte[] authorisationCode) {
    this.authorisationCode = authorisationCode;
  }

  public byte[] getIssuerAuthenticationData() {
    return issuerAuthenticationData;
  }

  public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
    this.issuerAuthenticationData = issuerAuthenticationData;
  }
}
