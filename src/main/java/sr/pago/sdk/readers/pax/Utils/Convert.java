package sr.pago.sdk.readers.pax.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte conversions for the PAX reader's data: BCD packing and the text parts of its replies.
 */
public final class Convert {
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private Convert() {
  }

  /**
   * Packs a digit (or hex) string two characters per byte; an odd length gets a leading 0.
   */
  public static byte[] strToBcd(String text) {
    // An odd length is padded at the front, so the value is kept: "123" packs as 0x01 0x23.
    String digits = text.length() % 2 == 0 ? text : "0" + text;
    byte[] bcd = new byte[digits.length() / 2];
    for (int i = 0; i < bcd.length; i++) {
      // Character.digit gives -1 for a non-hex character, and & 0x0F turns that into F instead of
      // throwing.
      int high = Character.digit(digits.charAt(i * 2), 16) & 0x0F;
      int low = Character.digit(digits.charAt(i * 2 + 1), 16) & 0x0F;
      bcd[i] = (byte) ((high << 4) | low);
    }
    return bcd;
  }

  /**
   * Two upper-case hex digits per byte, so BCD "0095" reads back as "0095".
   */
  public static String bcdToStr(byte[] bcd) {
    char[] chars = new char[bcd.length * 2];
    for (int i = 0; i < bcd.length; i++) {
      // Masking after the shift drops the sign extension of negative bytes: (byte) 0x95 gives '9'
      // and '5'.
      chars[i * 2] = HEX[(bcd[i] >> 4) & 0x0F];
      chars[i * 2 + 1] = HEX[bcd[i] & 0x0F];
    }
    return new String(chars);
  }

  /**
   * The bytes from offset to the end as text (track data, device names); "" when nothing is
   * there.
   */
  public static String byte2Str(byte[] data, int offset) {
    // An offset at or past the end yields "" instead of throwing.
    if (data.length <= offset) {
      return "";
    }
    // ISO_8859_1 maps every byte to exactly one char, so no byte is lost or replaced.
    return new String(data, offset, data.length - offset, StandardCharsets.ISO_8859_1);
  }
}
