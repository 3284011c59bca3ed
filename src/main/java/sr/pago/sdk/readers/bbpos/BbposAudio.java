package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.ControllerReader;

/**
 * BBPOS reader plugged into the audio jack.
 */
public class BbposAudio extends ControllerReader {

    /**
     * The name is the same in both variants of this reader. The flag is true here and false in
     * BbposBluetooth, and it is the only constructor argument that sets them apart.
     */
    public BbposAudio(Context context) {
        super(context, "Bbpos", true);
    }

    /**
     * The host tells that the reader was unplugged: the audio link stops and the reader listener
     * hears onReaderDisconnected.
     */
    public void onAudioDeviceUnplugged() {
        controller.disconnect();
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.BBPOS_AUDIO_READER;
    }
}
