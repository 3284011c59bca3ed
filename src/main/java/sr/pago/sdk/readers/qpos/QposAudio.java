package sr.pago.sdk.readers.qpos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.BaseReader;

/**
 * Compile-only shell until the QPOS and BBPOS readers are written: it can't be built.
 */
public class QposAudio extends BaseReader {

  public QposAudio(Context context) {
    super(unsupported(context));
  }

  private static Context unsupported(Context context) {
    throw new UnsupportedOperationException("QPOS and BBPOS readers");
  }

  @NonNull
  @Override
  protected SrPagoDefinitions.Reader getReaderType() {
    return SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
  }

  public void onReaderDisconnected() {
    throw new UnsupportedOperationException("QPOS and BBPOS readers");
  }
}
