package sr.pago.sdk.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * BER-TLV helpers over hex strings (EMV data): tags are upper-case hex, values hex, and lengths
 * use the short form or the long forms 81 and 82.
 */
public final class TlvUtilities {
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  private TlvUtilities() {
  }

  /**
   * Decodes the top-level elements of a hex TLV string into tag -> value. When a tag repeats, the
   * first one is kept. A truncated last value is cut at the end of the data.
   */
  public static Hashtable<String, String> decodeTLV(String tlv) {
    Hashtable<String, String> decoded = new Hashtable<>();
    // Keys and values come out upper-case, so lookups must upper-case the tag, as getTagValue
    // does.
    String hex = tlv.toUpperCase(Locale.US);
    for (Element element : parse(hex)) {
      if (!decoded.containsKey(element.tag)) {
        decoded.put(element.tag, hex.substring(element.valueStart, element.end));
      }
    }
    return decoded;
  }

  /**
   * The hex value of the first element with the given tag, or "" when it is absent.
   */
  public static String getTagValue(String tag, String tlv) {
    // Decodes the whole TLV again on each call.
    String value = decodeTLV(tlv).get(tag.toUpperCase(Locale.US));
    return value == null ? "" : value;
  }

  /**
   * Puts tag, length and value into the TLV: an element with that tag is replaced in place,
   * otherwise the new element is appended. Returns the resulting TLV.
   */
  public static String fillTag(String tag, String value, String tlv) {
    String upperTag = tag.toUpperCase(Locale.US);
    // Example: tag 9C with value "00" gives "9C0100".
    String element = upperTag + getContentLength(value) + value;
    // Parsing an upper-cased copy keeps offsets valid for the original, since upper-casing hex
    // with Locale.US does not change its length.
    for (Element old : parse(tlv.toUpperCase(Locale.US))) {
      if (old.tag.equals(upperTag)) {
        // Only the first element with this tag is replaced; later repeats stay.
        return tlv.substring(0, old.start) + element + tlv.substring(old.end);
      }
    }
    return tlv + element;
  }

  /**
   * The BER length field, in hex, of a hex value: "05" below 128 bytes, then "81xx", then
   * "82xxxx".
   */
  public static String getContentLength(String hexValue) {
    // An odd hex length rounds up to whole bytes: "ABC" counts as 2.
    int length = (hexValue.length() + 1) / 2;
    if (length < 0x80) {
      // 5 bytes give "05", 200 give "81C8", and 300 give "82012C".
      return String.format(Locale.US, "%02X", length);
    } else if (length <= 0xFF) {
      return String.format(Locale.US, "81%02X", length);
    }
    return String.format(Locale.US, "82%04X", length);
  }

  public static String bytesToHex(byte[] bytes) {
    char[] chars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      // Masking after the shift keeps negative bytes within the table.
      chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
      chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
    }
    return new String(chars);
  }

  public static String byteToHex(byte value) {
    return bytesToHex(new byte[]{value});
  }

  /**
   * The low byte of the number as two hex digits, as for a one-byte EMV field such as 9C.
   */
  public static String int2ToHexString(int value) {
    // Only the low 8 bits are kept: 256 gives "00", and 0x1F gives "1F".
    return byteToHex((byte) value);
  }

  public static String AsciiToHexString(String ascii) {
    // Characters above U+00FF have no ISO_8859_1 byte and become '?'.
    return bytesToHex(ascii.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Each byte of the hex string becomes one character; NUL padding is kept.
   */
  public static String hexToAscii(String hex) {
    StringBuilder ascii = new StringBuilder(hex.length() / 2);
    // A trailing odd hex digit is ignored.
    for (int i = 0; i + 1 < hex.length(); i += 2) {
      ascii.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
    }
    return ascii.toString();
  }

  public static String stringToBase64(String text) {
    // NO_WRAP keeps the output on one line, with no line breaks.
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  private static List<Element> parse(String hex) {
    List<Element> elements = new ArrayList<>();
    int i = 0;
    // An element needs at least a tag byte and a length byte (4 hex digits); shorter trailing data
    // is ignored.
    while (i + 4 <= hex.length()) {
      int start = i;
      int b = readByte(hex, i);
      i += 2;
      // Low five bits all set means more tag bytes follow, for as long as bit 8 is set: 9F 02
      // reads as tag "9F02".
      if ((b & 0x1F) == 0x1F) {
        do {
          // A tag cut off by the end of the data stops parsing and keeps the elements found so
          // far.
          if (i + 2 > hex.length()) {
            return elements;
          }
          b = readByte(hex, i);
          i += 2;
        } while ((b & 0x80) != 0);
      }
      String tag = hex.substring(start, i);
      if (i + 2 > hex.length()) {
        return elements;
      }
      int length = readByte(hex, i);
      i += 2;
      if (length > 0x80) {
        int count = (length & 0x7F) * 2;
        if (i + count > hex.length()) {
          return elements;
        }
        length = Integer.parseInt(hex.substring(i, i + count), 16);
        i += count;
      }
      // A value running past the data is cut at the end of the string.
      int end = Math.min(i + length * 2, hex.length());
      elements.add(new Element(tag, start, i, end));
      // Constructed values are skipped whole, so only top-level elements are listed.
      i = end;
    }
    return elements;
  }

  private static int readByte(String hex, int index) {
    // Non-hex characters throw NumberFormatException.
    return Integer.parseInt(hex.substring(index, index + 2), 16);
  }

  /**
   * Offsets into the hex string: start at the tag, valueStart after the length field, end just
   * past the value.
   */
  private static final class Element {
    final String tag;
    final int start;
    final int valueStart;
    final int end;

    Element(String tag, int start, int valueStart, int end) {
      this.tag = tag;
      this.start = start;
      this.valueStart = valueStart;
      this.end = end;
    }
  }
}
