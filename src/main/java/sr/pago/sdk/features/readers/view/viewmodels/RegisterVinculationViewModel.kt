/*
 * Turns the reader kind picked on the selection screen into the next registration step. It filters
 * the available reader ids down to that kind and gives the view a new Bluetooth or audio device
 * fragment built from them. initViewModel must be called first to set the weakly held view.
 */
package sr.pago.sdk.features.readers.view.viewmodels

import androidx.lifecycle.ViewModel
import com.srpago.sdkentities.features.core.extensions.unwrap
import com.srpago.sdkentities.reader.SrPagoDefinitions
import java.lang.ref.WeakReference
import sr.pago.sdk.features.readers.view.views.RegisterVinculationView
import sr.pago.sdk.readers.view.RegisterAudioSelectDeviceFragment
import sr.pago.sdk.readers.view.RegisterBluetoothDeviceFragment
import sr.pago.sdk.readers.view.RegisterReaderSelectFragment

internal class RegisterVinculationViewModel : ViewModel() {
    private var registerVinculationView: WeakReference<RegisterVinculationView>? = null

    fun initViewModel(registerVinculationView: RegisterVinculationView) {
        this.registerVinculationView = WeakReference(registerVinculationView)
    }

    /**
     * selectedReader is matched against enum constant names; null or any other value matches no
     * branch, and nothing is sent to the view.
     */
    fun evaluateReaderToShow(availableReaders: IntArray?, selectedReader: String?) {
        when (selectedReader) {
            RegisterReaderSelectFragment.SelectedReader.BLUETOOTH_READER.name -> {
                // A capacity of two fits the two Bluetooth reader types, but the list still grows
                // if the input repeats ids.
                val bluetoothReaders = ArrayList<SrPagoDefinitions.Reader>(2)
                // A null or empty array skips the loop, so the fragment is still created, with an
                // empty list.
                if (availableReaders != null && availableReaders.isNotEmpty()) {
                    for (reader in availableReaders) {
                        if (reader == SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER) ||
                            reader == SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER)
                        ) {
                            // Matching ids are converted back to Reader values and keep their
                            // order from availableReaders.
                            bluetoothReaders.add(SrPagoDefinitions.Reader.fromInteger(reader))
                        }
                    }
                }
                unwrap(registerVinculationView) { it.onBluetoothDeviceSelected(
                    RegisterBluetoothDeviceFragment.newInstance(
                        bluetoothReaders
                    )
                )}
            }
            RegisterReaderSelectFragment.SelectedReader.AUDIO_READER.name -> {
                // Same filtering as the Bluetooth branch, but keeping only the two audio reader
                // types.
                val audioReaders = ArrayList<SrPagoDefinitions.Reader>(2)
                if (availableReaders != null && availableReaders.isNotEmpty()) {
                    for (reader in availableReaders) {
                        if (reader == SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER) ||
                            reader == SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER)
                        ) {
                            audioReaders.add(SrPagoDefinitions.Reader.fromInteger(reader))
                        }
                    }
                }
                unwrap(registerVinculationView) { it.onAudioDeviceSelected(
                    RegisterAudioSelectDeviceFragment.newInstance(
                        audioReaders
                    )
                )}
            }
        }
    }
}
