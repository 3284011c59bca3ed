/*
 * Turns the device's default Bluetooth adapter on when run, logging the attempt first.
 */
package sr.pago.sdk.readers.viewmodel

import android.bluetooth.BluetoothAdapter
import android.util.Log

private object EnableBluetoothRunnable : Runnable {
    override fun run() {
        Log.d("BluetoothInteractor", "setupAdapter: Turning Bluetooth on")
        BluetoothAdapter.getDefaultAdapter().enable()
    }
}
