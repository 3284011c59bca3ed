/*
 * Receives the Bluetooth device the user picked from the adapter's list.
 */
package sr.pago.sdk.readers.callback

import android.bluetooth.BluetoothDevice

interface SelectedDeviceCallback {
    fun onDeviceSelected(bluetoothDevice: BluetoothDevice)
}
