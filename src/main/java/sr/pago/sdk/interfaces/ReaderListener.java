/*
 * Callback set for a card reader: connection state changes, error codes, reader details as a
 * string-keyed table, and the progress, completion or failure of audio auto-configuration.
 */
package sr.pago.sdk.interfaces;

import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.util.Hashtable;

public interface ReaderListener {
    void onReaderConnected();

    void onReaderConnecting();

    void onReaderDisconnected();

    void onError(SrPagoDefinitions.Error errorCode);

    void onReturnReaderInfo(Hashtable<String, String> readerInfo);

    void onAudioAutoConfigCompleted();

    void onAudioAutoConfigProgressUpdate(double percentage);

    void onAudioAutoConfigFailed();
}
