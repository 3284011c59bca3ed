/*
 * Starts a reader connection attempt when constructed and turns the reader's key/value report into
 * a stored ReaderInfo record. Construction posts a ReaderStartRetryRunnable, which counts attempts
 * in the shared serviceAttempts counter and calls processData once a reader reports its data.
 * processData fetches any stored record from SrPagoTP, maps the report to ReaderInfo fields by
 * reader kind, then updates that record or saves a new one.
 */
package sr.pago.sdk.services

import android.content.Context
import android.os.Handler

import androidx.core.util.Consumer

import com.srpago.sdkentities.reader.SrPagoDefinitions
import com.srpago.sdkentities.reader.model.database.ReaderInfo

import java.util.Hashtable

import sr.pago.sdk.SrPagoTP

/**
 * This Service will retry attempts to connect to a Reader
 */
class ReaderConnectionService(val context: Context) {

    companion object {
        private const val TAG = "ReaderService"
        /**
         * Attempts made in the current retry chain, shared by every instance;
         * ReaderStartRetryRunnable increments it and resets it to 0 when a chain ends.
         */
        var serviceAttempts = 0
    }

    init {
        // Handler() binds to the constructing thread's Looper, so the class must be built on a
        // thread that has one; posting defers the first attempt until construction returns.
        Handler().post(ReaderStartRetryRunnable(this))
    }

    /**
     * The mapping runs inside the requestReaderInfo callback, so the write happens only once the
     * stored record, possibly null, is known.
     */
    internal fun processData(readerData: Hashtable<String, String>) {
        SrPagoTP.getInstance().requestReaderInfo(context, Consumer<ReaderInfo> { storedInfo: ReaderInfo? ->
            val readerInfo = ReaderInfo()

            // Branches are tried in order and the first match wins; PAX_D180 reads batteryLevel,
            // the others batteryPercentage. A missing key yields the text "null" because toString
            // is called on a nullable value, and if no branch matches these four fields are not
            // set here.
            if (readerData.containsKey("TerminalModel")
                    && readerData["TerminalModel"] == "PAX_D180") {
                readerInfo.battery = readerData["batteryLevel"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = readerData["TerminalModel"].toString()
            } else if (readerData.containsKey("brand")
                    && readerData["brand"].equals("Bbpos", true)
                    && readerData.containsKey("type")
                    && readerData["type"].equals("bluetooth", true)) {
                // brand and type compare ignoring case, so "BBPOS" with "Bluetooth" also selects
                // this branch.
                readerInfo.battery = readerData["batteryPercentage"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER.name
            } else if (readerData.containsKey("brand")
                    && readerData["brand"].equals("Bbpos", true)
                    && readerData.containsKey("type")
                    && readerData["type"].equals("audio", true)) {
                readerInfo.battery = readerData["batteryPercentage"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER.name
            } else if (readerData.containsKey("brand")
                    && readerData["brand"].equals("QPOS", true)
                    && readerData.containsKey("type")
                    && readerData["type"].equals("bluetooth", true)) {
                readerInfo.battery = readerData["batteryPercentage"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER.name
            } else if (readerData.containsKey("brand")
                    && readerData["brand"].equals("QPOS", true)
                    && readerData.containsKey("type")
                    && readerData["type"].equals("audio", true)) {
                readerInfo.battery = readerData["batteryPercentage"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = SrPagoDefinitions.Reader.QPOS_AUDIO_READER.name
            } else if (readerData.containsKey("brand")
                    && readerData["brand"].equals("Newland", true)
                    && readerData.containsKey("type")
                    && readerData["type"].equals("bluetooth", true)) {
                readerInfo.battery = readerData["batteryPercentage"].toString()
                readerInfo.uid = readerData["uid"].toString()
                readerInfo.firmware = readerData["firmwareVersion"].toString()
                readerInfo.type = SrPagoDefinitions.Reader.NEWLAND_ME30.name
            }
            // The whole report is kept as text, with empty values marked: {a=, b=1} becomes
            // {a=NO_DATA, b=1}.
            readerInfo.extras = readerData.toString().replace("=, ", "=NO_DATA, ")

            if (storedInfo != null) {
                // Reusing the stored rowId makes the update overwrite that record rather than add
                // one; the battery is also written on its own.
                readerInfo.rowId = storedInfo.rowId
                SrPagoTP.getInstance().updateReaderInfo(context, readerInfo)
                SrPagoTP.getInstance().updateReaderBattery(context, readerInfo.battery)
            } else {
                SrPagoTP.getInstance().saveReaderInfo(context, readerInfo)
            }
        })
    }
}
