/*
 * Bluetooth QPOS reader: it builds the shared ControllerReader under the "QPOS" name and reports
 * QPOS_BLUETOOTH_READER as its type.
 */
package sr.pago.sdk.readers.qpos;

import android.content.Context;

import androidx.annotation.NonNull;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import sr.pago.sdk.readers.ControllerReader;

/**
 * QPOS reader paired over Bluetooth (devices named "MPOS…").
 */
public class QposBluetooth extends ControllerReader {

    public QposBluetooth(Context context) {
        // False here, where QposAudio passes true with the same name.
        super(context, "QPOS", false);
    }

    @NonNull
    @Override
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER;
    }
}
