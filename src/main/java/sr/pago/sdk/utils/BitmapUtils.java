package sr.pago.sdk.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap encoding helpers.
 */
public final class BitmapUtils {

  private BitmapUtils() {
  }

  /**
   * Compresses the bitmap at full quality into the given format. With recycle, the bitmap is
   * recycled afterwards and can't be used again.
   */
  public static byte[] toByteArray(Bitmap bitmap, Bitmap.CompressFormat format, boolean recycle) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Lossless formats such as PNG ignore the quality value.
    bitmap.compress(format, 100, stream);
    // Recycling comes after compress, which still reads the pixels.
    if (recycle) {
      bitmap.recycle();
    }
    return stream.toByteArray();
  }
}
