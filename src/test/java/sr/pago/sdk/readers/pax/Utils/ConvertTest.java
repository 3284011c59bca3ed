/*
 * Checks Convert's BCD helpers, where "12345" packs to 01 23 45 with a leading zero nibble, and
 * byte2Str, which reads text from offset 5 and gives "" for an array that is too short.
 */
package sr.pago.sdk.readers.pax.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConvertTest {
  @Test
  public void packsAndUnpacksBcdAndReadsTextAfterTheAnswerHeader() {
    assertArrayEquals(new byte[]{0x01, 0x23, 0x45}, Convert.strToBcd("12345"));
    assertEquals("0095", Convert.bcdToStr(new byte[]{0x00, (byte) 0x95}));
    assertEquals("ABC", Convert.byte2Str(new byte[]{0x01, 0x18, (byte) 0x82, 0x00, 0x03, 'A', 'B', 'C'}, 5));
    assertEquals("", Convert.byte2Str(new byte[]{0x01, 0x18}, 5));
  }
}
