package sr.pago.sdk.readers.pax.Utils;

/**
 * The tags used to exchange transaction data with the PAX reader: EMV tags for the terminal's
 * transaction data, and the reader's own two-byte tags for the card type, the tracks and the
 * transaction result.
 */
public class TransDataTag {
  /**
   * Tags are one byte (9C, 9A) or two bytes long, so writers must use each array's own length.
   */
  private final byte[] amountTag = {(byte) 0x9F, (byte) 0x02};
  private final byte[] transTypeTag = {(byte) 0x9C};
  private final byte[] currencyCodeTag = {(byte) 0x5F, (byte) 0x2A};
  private final byte[] currencyExponentTag = {(byte) 0x5F, (byte) 0x36};
  private final byte[] transDateTag = {(byte) 0x9A};
  private final byte[] transTimeTag = {(byte) 0x9F, (byte) 0x21};
  /**
   * 03 01 to 03 05 are the reader's own tags, numbered in sequence.
   */
  private final byte[] cardTypeTag = {(byte) 0x03, (byte) 0x01};
  private final byte[] track1Tag = {(byte) 0x03, (byte) 0x02};
  private final byte[] track2Tag = {(byte) 0x03, (byte) 0x03};
  private final byte[] track3Tag = {(byte) 0x03, (byte) 0x04};
  private final byte[] transResultTag = {(byte) 0x03, (byte) 0x05};
  private final byte[] cryptogramInformationTag = {(byte) 0x9F, (byte) 0x27};

  /**
   * Each getter returns the field's array itself, so writing into it changes that tag for every
   * later use of this instance.
   */
  public byte[] getAmountTag() {
    return amountTag;
  }

  public byte[] getTransTypeTag() {
    return transTypeTag;
  }

  public byte[] getCurrencyCodeTag() {
    return currencyCodeTag;
  }

  public byte[] getCurrencyExponentTag() {
    return currencyExponentTag;
  }

  public byte[] getTransDateTag() {
    return transDateTag;
  }

  public byte[] getTransTimeTag() {
    return transTimeTag;
  }

  public byte[] getCardTypeTag() {
    return cardTypeTag;
  }

  public byte[] getTrack1Tag() {
    return track1Tag;
  }

  public byte[] getTrack2Tag() {
    return track2Tag;
  }

  public byte[] getTrack3Tag() {
    return track3Tag;
  }

  public byte[] getTransResultTag() {
    return transResultTag;
  }

  public byte[] get9F27() {
    return cryptogramInformationTag;
  }
}
