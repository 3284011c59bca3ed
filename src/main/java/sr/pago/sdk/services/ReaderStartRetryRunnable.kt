/*
 * Runs one attempt to start the reader and decides from its callbacks whether to retry. Each run
 * increments the shared serviceAttempts counter and calls startReader. Connection or returned
 * reader data post true to both SrPagoTP LiveData values, while disconnection, the two fatal error
 * codes or exhausted retries post false. A retry is made by constructing a new
 * ReaderConnectionService, which posts a fresh instance of this runnable.
 */
package sr.pago.sdk.services

import android.util.Log

import com.srpago.sdkentities.reader.SrPagoDefinitions

import java.util.Hashtable

import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.interfaces.ReaderListener

internal class ReaderStartRetryRunnable(private val service: ReaderConnectionService) : Runnable {

    override fun run() {
        // Proceeds while the counter is 0 to 3 before incrementing; the error path normally stops
        // sooner, so the else branch handles a counter already above 3.
        if (ReaderConnectionService.serviceAttempts <= 3) {
            ReaderConnectionService.serviceAttempts += 1
            SrPagoTP.getInstance().startReader(service.context, object: ReaderListener {
                override fun onReaderConnected() {
                    Log.d("ReaderService", "onReaderConnected")
                    // Resetting here lets a later chain start again from the first attempt.
                    ReaderConnectionService.serviceAttempts = 0
                    SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(true)
                    SrPagoTP.getInstance().mReaderStateLiveData.postValue(true)
                }

                override fun onReaderConnecting() {
                    Log.d("ReaderService", "onReaderConnecting()")
                }

                override fun onReaderDisconnected() {
                    Log.d("ReaderService", "onReaderDisconnected: BT Failed")
                    SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(false)
                    SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
                }

                override fun onError(errorCode: SrPagoDefinitions.Error?) {
                    Log.d("ReaderService", "onError: Connection failed with error code $errorCode")
                    // These two codes end the chain at once, without a retry.
                    if (errorCode != null
                            && (errorCode == SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS
                            || errorCode == SrPagoDefinitions.Error.INVALID_READER)) {
                        ReaderConnectionService.serviceAttempts = 0
                        SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(false)
                        SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
                    } else if (ReaderConnectionService.serviceAttempts == 3) {
                        SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(false)
                        SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
                        ReaderConnectionService.serviceAttempts = 0
                    } else {
                        // Constructed only for its init side effect, which posts the next
                        // ReaderStartRetryRunnable.
                        ReaderConnectionService(service.context)
                    }
                }

                override fun onReturnReaderInfo(readerInfo: Hashtable<String, String>?) {
                    Log.d("ReaderService", "onReturnReaderInfo")
                    if (readerInfo != null) {
                        // Stores the report through processData, then treats the reader as
                        // connected, which resets the counter and posts true.
                        saveReaderInfo(readerInfo)
                        onReaderConnected()
                    } else {
                        SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(false)
                        SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
                        ReaderConnectionService.serviceAttempts = 0
                    }
                }

                // Audio auto-configuration events are ignored by this retry flow.
                override fun onAudioAutoConfigCompleted() {}

                override fun onAudioAutoConfigProgressUpdate(percentage: Double) {}

                override fun onAudioAutoConfigFailed() {}

                private fun saveReaderInfo(readerData: Hashtable<String, String>) {
                    service.processData(readerData)
                }
            })
        } else {
            ReaderConnectionService.serviceAttempts = 0
            SrPagoTP.getInstance().mReaderConnectionLiveData.postValue(false)
            SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
        }
    }
}
