package sr.pago.sdk.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Draws the optional watermark centred behind the signature pad, shrunk to fit when it is larger
 * than the view. Without a watermark it draws nothing.
 */
final class SignatureWatermark extends View {
  @Nullable
  private final Bitmap watermark;
  /**
   * Bitmap filtering smooths the watermark when it is drawn shrunk.
   */
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
  /**
   * Reused on every draw so onDraw allocates nothing.
   */
  private final RectF bounds = new RectF();

  SignatureWatermark(Context context, @Nullable Bitmap watermark) {
    super(context);
    this.watermark = watermark;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (watermark == null) {
      return;
    }
    // Capped at 1 so a small watermark is never enlarged, and the smaller ratio keeps the aspect.
    // A 400x200 watermark in a 300x300 view gets scale 0.75 and is drawn 300x150 at top 75.
    float scale = Math.min(1f, Math.min((float) getWidth() / watermark.getWidth(),
        (float) getHeight() / watermark.getHeight()));
    float width = watermark.getWidth() * scale;
    float height = watermark.getHeight() * scale;
    float left = (getWidth() - width) / 2f;
    float top = (getHeight() - height) / 2f;
    bounds.set(left, top, left + width, top + height);
    canvas.drawBitmap(watermark, null, bounds, paint);
  }
}
