package sr.pago.sdk.readers.qpos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.ControllerReader;

/**
 * QPOS reader plugged into the audio jack.
 */
public class QposAudio extends ControllerReader {

    /**
     * The name is the same in both variants of this reader. True here and false in QposBluetooth
     * is the only constructor difference.
     */
    public QposAudio(Context context) {
        super(context, "QPOS", true);
    }

    /**
     * The host tells that the reader left the audio jack: the audio link stops and the reader
     * listener hears onReaderDisconnected.
     */
    public void onReaderDisconnected() {
        controller.disconnect();
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.QPOS_AUDIO_READER;
    }
}
