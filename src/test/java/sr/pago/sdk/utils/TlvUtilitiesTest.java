/*
 * Pins the hex TLV helpers: decoding into a map with uppercase keys and values, an empty result
 * for an absent tag, fillTag replacing a value in place or appending a new tag, and BER length
 * encoding.
 */
package sr.pago.sdk.utils;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

public class TlvUtilitiesTest {
  private static final String CARD = "5A0841111111111111115F2403991231";

  @Test
  public void decodesMultiByteTagsAndLongFormLengths() {
    // 9F has its low five bits set, so the tag takes a second byte; 81 03 is a long-form length of
    // 3; DF 81 01 runs on while a byte has its top bit set, and 82 0002 gives a length of 2.
    Hashtable<String, String> decoded =
        TlvUtilities.decodeTLV("9f0206000000001000508103564953df8101820002abcd");
    assertEquals(3, decoded.size());
    assertEquals("000000001000", decoded.get("9F02"));
    assertEquals("564953", decoded.get("50"));
    assertEquals("ABCD", decoded.get("DF8101"));
    assertEquals("", TlvUtilities.getTagValue("57", CARD));
  }

  @Test
  public void fillTagReplacesInPlaceOrAppendsWithTheBerLength() {
    assertEquals("5A0841111111111111115F2403251231", TlvUtilities.fillTag("5F24", "251231", CARD));
    assertEquals(CARD + "9F34031E0300", TlvUtilities.fillTag("9F34", "1E0300", CARD));
    assertEquals("7F", TlvUtilities.getContentLength("00".repeat(127)));
    // Past 127 bytes the length takes the long form: 81 plus one length byte (80 = 128), and 256
    // needs 82 plus two bytes.
    assertEquals("8180", TlvUtilities.getContentLength("00".repeat(128)));
    assertEquals("820100", TlvUtilities.getContentLength("00".repeat(256)));
    assertEquals("JUAN PEREZ", TlvUtilities.hexToAscii("4A55414E20504552455A"));
  }
}
