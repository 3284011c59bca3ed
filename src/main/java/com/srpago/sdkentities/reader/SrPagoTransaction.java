/*
 * Mutable bean carrying the outcome of an approved payment: EMV response data, card and cryptogram
 * details, identifiers, amounts and time. Each property is a private field with a plain getter and
 * setter and no validation, so any field left unset stays null, false or 0.0. It implements
 * Serializable without declaring serialVersionUID. The JVM therefore derives one from the class
 * shape, so adding, removing or retyping a field makes instances serialized earlier unreadable.
 */
package com.srpago.sdkentities.reader;

import java.io.Serializable;
import java.util.Date;

/**
 * The result of an approved card payment, as given to the payment listener.
 */
public class SrPagoTransaction implements Serializable {

  /**
   * Every String field starts as null until its setter runs, and none is checked for format,
   * length or emptiness.
   */
  private String responseEMV;
  private String issuerScriptData;
  private String tag8a;
  private String token;
  private String method;
  private String cardType;
  private String cryptogramType;
  private String cryptogramValue;
  private String authorizationCode;
  private String affiliation;
  private String cardNumber;
  private String transactionId;
  private String paymentMethod;
  private String reference;
  private String cardHolderName;
  private String cardLabel;
  private String currency;
  private String arqc;
  private String aid;
  private String operator;
  /**
   * Primitive, so it reads false unless set; the boolean getter takes the is prefix, giving
   * isHasDevolution.
   */
  private boolean hasDevolution;
  /**
   * Stored as double, so sums such as 0.1 + 0.2 give 0.30000000000000004;
   * AmountParser.formatToCurrency rounds to two decimals when displaying.
   */
  private double amount;
  private double tip;
  /**
   * Date is mutable and the getter returns this same instance, so a caller that changes the
   * returned object changes the transaction too.
   */
  private Date timestamp;

  public String getResponseEMV() {
    return responseEMV;
  }

  public void setResponseEMV(String responseEMV) {
    this.responseEMV = responseEMV;
  }

  public String getIssuerScriptData() {
    return issuerScriptData;
  }

  public void setIssuerScriptData(String issuerScriptData) {
    this.issuerScriptData = issuerScriptData;
  }

  public String getTag8a() {
    return tag8a;
  }

  public void setTag8a(String tag8a) {
    this.tag8a = tag8a;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getCardType() {
    return cardType;
  }

  public void setCardType(String cardType) {
    this.cardType = cardType;
  }

  public String getCryptogramType() {
    return cryptogramType;
  }

  public void setCryptogramType(String cryptogramType) {
    this.cryptogramType = cryptogramType;
  }

  public String getCryptogramValue() {
    return cryptogramValue;
  }

  public void setCryptogramValue(String cryptogramValue) {
    this.cryptogramValue = cryptogramValue;
  }

  public String getAuthorizationCode() {
    return authorizationCode;
  }

  public void setAuthorizationCode(String authorizationCode) {
    this.authorizationCode = authorizationCode;
  }

  public String getAffiliation() {
    return affiliation;
  }

  public void setAffiliation(String affiliation) {
    this.affiliation = affiliation;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  public void setCardNumber(String cardNumber) {
    this.cardNumber = cardNumber;
  }

  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getPaymentMethod() {
    return paymentMethod;
  }

  public void setPaymentMethod(String paymentMethod) {
    this.paymentMethod = paymentMethod;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public String getCardHolderName() {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }

  public String getCardLabel() {
    return cardLabel;
  }

  public void setCardLabel(String cardLabel) {
    this.cardLabel = cardLabel;
  }

  public String getCurrency() {
    return currency;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public String getArqc() {
    return arqc;
  }

  public void setArqc(String arqc) {
    this.arqc = arqc;
  }

  public String getAid() {
    return aid;
  }

  public void setAid(String aid) {
    this.aid = aid;
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  /**
   * The JavaBeans boolean convention puts the is prefix before the field name, which produces this
   * doubled name.
   */
  public boolean isHasDevolution() {
    return hasDevolution;
  }

  public void setHasDevolution(boolean hasDevolution) {
    this.hasDevolution = hasDevolution;
  }

  public double getAmount() {
    return amount;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

  public double getTip() {
    return tip;
  }

  public void setTip(double tip) {
    this.tip = tip;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Keeps the given Date by reference without copying it; passing null clears it.
   */
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }
}
