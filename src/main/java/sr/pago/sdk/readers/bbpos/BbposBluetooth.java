/*
 * Bluetooth BBPOS reader: it builds the shared ControllerReader under the "Bbpos" name and reports
 * BBPOS_BLUETOOTH_READER as its type.
 */
package sr.pago.sdk.readers.bbpos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.ControllerReader;

/**
 * BBPOS reader paired over Bluetooth (devices named "CHB…").
 */
public class BbposBluetooth extends ControllerReader {

    public BbposBluetooth(Context context) {
        // False here, where BbposAudio passes true with the same name.
        super(context, "Bbpos", false);
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER;
    }
}
