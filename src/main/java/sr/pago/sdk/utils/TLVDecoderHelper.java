package sr.pago.sdk.utils;

import java.util.Hashtable;

/**
 * Decodes the chip TLV that a reader hands over, keyed by upper-case hex tag.
 */
public final class TLVDecoderHelper {

  private TLVDecoderHelper() {
  }

  public static Hashtable<String, String> decodeTLV(String tlv) {
    // Same rules as TlvUtilities.decodeTLV: the first repeat of a tag wins and a truncated last
    // value is cut short.
    return TlvUtilities.decodeTLV(tlv);
  }
}
