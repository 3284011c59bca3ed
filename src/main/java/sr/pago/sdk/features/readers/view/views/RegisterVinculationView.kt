/*
 * Callbacks that receive the registration fragment to show once a Bluetooth device or an audio
 * device has been selected.
 */
package sr.pago.sdk.features.readers.view.views

import sr.pago.sdk.readers.view.RegisterAudioSelectDeviceFragment
import sr.pago.sdk.readers.view.RegisterBluetoothDeviceFragment

interface RegisterVinculationView {
    fun onBluetoothDeviceSelected(fragmentToShow: RegisterBluetoothDeviceFragment)
    fun onAudioDeviceSelected(fragmentToShow: RegisterAudioSelectDeviceFragment)
}
