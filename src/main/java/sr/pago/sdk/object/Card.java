package sr.pago.sdk.object;

import com.srpago.sdkentities.reader.Definitions;

import java.util.Locale;

/**
 * Data of the card being read, filled by the reader drivers and sent with the payment.
 */
public class Card {

  public enum CardMethod {
    SWIPE, CHIP, CONTACTLESS
  }

  /**
   * Filled piece by piece by the reader drivers; every field is null until its setter runs.
   */
  private String cardHolderName;
  private String cardNumber;
  private String cardMonth;
  private String cardYear;
  private String cardSecurityCode;
  private String emvFlag;
  private String msrFlag;
  private String msr1;
  private String msr2;
  private String msr3;
  private String data;
  private String affiliation;
  private CardMethod method;

  public String getCardHolderName() {
    return cardHolderName;
  }

  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }

  public String getCardNumber() {
    return cardNumber;
  }

  /**
   * Throws NullPointerException on a null number; the drivers rely on it to fall back to another
   * tag.
   */
  public void setCardNumber(String cardNumber) {
    // Trimmed here, so getType and getCardNumberToSend never see surrounding spaces.
    this.cardNumber = cardNumber.trim();
  }

  /**
   * Chip numbers come from BCD tags that pad an odd length with F, which is removed here.
   */
  public String getCardNumberToSend(boolean isEmv) {
    // Strips only trailing F or f. For example, "12345F" becomes "12345". Interior characters are
    // left alone, and swiped numbers are returned unchanged.
    return isEmv ? cardNumber.replaceAll("[Ff]+$", "") : cardNumber;
  }

  /**
   * The brand, from the number's leading digits.
   */
  public String getType() {
    // The AMEX prefixes are tested first, ahead of the broader ranges. A non-null number is
    // required; a number shorter than four characters that is neither AMEX nor VISA gives UNKNOWN.
    if (cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
      return Definitions.Companion.AMEX();
    }
    if (cardNumber.startsWith("4")) {
      return "VISA";
    }
    if (cardNumber.length() >= 4) {
      // Example: "2221..." gives prefix2 22, outside 51 to 55, and prefix4 2221, inside 2221 to
      // 2720, so MASTERCARD. The first four characters must be digits, or parseInt throws
      // NumberFormatException.
      int prefix2 = Integer.parseInt(cardNumber.substring(0, 2));
      int prefix4 = Integer.parseInt(cardNumber.substring(0, 4));
      if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) {
        return "MASTERCARD";
      }
    }
    return "UNKNOWN";
  }

  public String getCardMonth() {
    return cardMonth;
  }

  public void setCardMonth(String cardMonth) {
    this.cardMonth = cardMonth;
  }

  public String getCardYear() {
    return cardYear;
  }

  public void setCardYear(String cardYear) {
    this.cardYear = cardYear;
  }

  public String getCardSecurityCode() {
    return cardSecurityCode;
  }

  public void setCardSecurityCode(String cardSecurityCode) {
    this.cardSecurityCode = cardSecurityCode;
  }

  public String getEmvFlag() {
    return emvFlag;
  }

  public void setEmvFlag(String emvFlag) {
    this.emvFlag = emvFlag;
  }

  public String getMsrFlag() {
    return msrFlag;
  }

  public void setMsrFlag(String msrFlag) {
    this.msrFlag = msrFlag;
  }

  public String getMsr1() {
    return msr1;
  }

  public void setMsr1(String msr1) {
    this.msr1 = msr1;
  }

  public String getMsr2() {
    return msr2;
  }

  public void setMsr2(String msr2) {
    this.msr2 = msr2;
  }

  public String getMsr3() {
    return msr3;
  }

  public void setMsr3(String msr3) {
    this.msr3 = msr3;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getAffiliation() {
    return affiliation;
  }

  public void setAffiliation(String affiliation) {
    this.affiliation = affiliation;
  }

  /**
   * "swipe", "chip" or "contactless"; null until a method is set.
   */
  public String getMethod() {
    return method == null ? null : method.name().toLowerCase(Locale.ROOT);
  }

  public void setMethod(CardMethod method) {
    this.method = method;
  }
}
