/*
 * Decides which card readers the screen may offer by combining remote-config flags with a
 * comma-separated list saved in preferences, then pushes the result to a weakly held view.
 * initViewModel must run first to set that view. checkReadersEnabled runs the use case in
 * viewModelScope and routes its Either to handleError or onDataRetrieved. Both success paths end
 * in sendResultToView.
 */
package sr.pago.sdk.features.readers.view.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.srpago.sdkentities.features.core.domain.exception.Failure
import com.srpago.sdkentities.features.core.domain.managers.PreferencesManager
import com.srpago.sdkentities.features.core.extensions.unwrap
import com.srpago.sdkentities.reader.SrPagoDefinitions
import java.lang.ref.WeakReference
import sr.pago.sdk.features.readers.domain.usecases.AvailableReadersUseCase
import sr.pago.sdk.features.readers.view.views.AvailableReadersView

internal class AvailableReadersViewModel(
    private val preferencesManager: PreferencesManager,
    private val availableReadersUseCase: AvailableReadersUseCase
) : ViewModel() {
    /**
     * Held weakly so the view model does not keep the view alive; it stays null until
     * initViewModel runs.
     */
    private var availableReadersView: WeakReference<AvailableReadersView>? = null

    /**
     * One remote-config key per reader type, used both as the use case parameters and as the cases
     * matched when the flags come back.
     */
    companion object {
        private const val KEY_REMOTE_BBPOS_BLUETOOTH = "reader_bbpos_bluetooth_android"
        private const val KEY_REMOTE_BBPOS_AUDIO = "reader_bbpos_audio_android"
        private const val KEY_REMOTE_QPOS_BLUETOOTH = "reader_qpos_bluetooth_android"
        private const val KEY_REMOTE_QPOS_AUDIO = "reader_qpos_audio_android"
    }

    fun initViewModel(readersView: AvailableReadersView) {
        this.availableReadersView = WeakReference(readersView)
    }

    fun checkReadersEnabled() {
        availableReadersUseCase.invoke(
            scope = viewModelScope,
            params = arrayOf(
                KEY_REMOTE_BBPOS_BLUETOOTH,
                KEY_REMOTE_BBPOS_AUDIO,
                KEY_REMOTE_QPOS_BLUETOOTH,
                KEY_REMOTE_QPOS_AUDIO
            )
        ) {
            // A Left goes to handleError and a Right goes to onDataRetrieved.
            it.either(::handleError, ::onDataRetrieved)
        }
    }

    /**
     * On failure the fixed id list is sent as is and hideAudioReaders is not called, so audio
     * readers stay visible.
     */
    internal fun handleError(error: Failure) {
        error.printStackTrace()
        // Por default devolveremos todos los readers si hay error en firebase
        unwrap (availableReadersView) {
            it.setAvailableReaders(
                intArrayOf(1, 2, 3, 4)
            )
        }
    }

    internal fun onDataRetrieved(valueMap: Map<String, Boolean>) {
        // The preference holds reader ids as text separated by commas; for example "x,y" gives
        // ["x", "y"].
        val readersEnabled = preferencesManager.string("prefReadersEnabled").split(",")
        // Splitting an empty string yields one empty element, not an empty list, so this is how an
        // empty account reader list shows up; the code then relies on the remote flags alone.
        val isAccountInfoReadersEmpty = readersEnabled.size == 1 && readersEnabled[0] == ""
        if (isAccountInfoReadersEmpty) {
            validateFirebaseConfiguration(valueMap)
        } else {
            validateWhichReadersEnabled(valueMap, readersEnabled)
        }
    }

    /**
     * Used when the account lists no readers: every reader whose remote flag is true is offered.
     */
    private fun validateFirebaseConfiguration(valueMap: Map<String, Boolean>) {
        val readersIds = ArrayList<Int>()
        // Starts true and is cleared only when an audio reader's flag is true, so audio readers
        // are hidden unless at least one of them is enabled.
        var hideAudioReaders = true
        for (entry in valueMap) {
            val intReaderValue: Int
            when (entry.key) {
                KEY_REMOTE_QPOS_BLUETOOTH -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER)
                }
                KEY_REMOTE_BBPOS_BLUETOOTH -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER)
                }
                KEY_REMOTE_BBPOS_AUDIO -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER)
                    if (entry.value) {
                        hideAudioReaders = false
                    }
                }
                KEY_REMOTE_QPOS_AUDIO -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER)
                    if (entry.value) {
                        hideAudioReaders = false
                    }
                }
                else -> {
                    intReaderValue = 0
                }
            }
            // Ids are collected in the map's iteration order, which for the HashMap built by the
            // use case need not match the order of the requested keys.
            if (entry.value) {
                readersIds.add(intReaderValue)
            }
        }
        sendResultToView(hideAudioReaders, readersIds)
    }

    /**
     * Used when the account has a reader list: a reader is offered only if its flag is true and
     * its id, as a decimal string, appears in that list. A true flag whose id is missing from the
     * list is dropped.
     */
    private fun validateWhichReadersEnabled(
        valueMap: Map<String, Boolean>,
        readersEnabled: List<String>
    ) {
        val readersIds = ArrayList<Int>()
        var hideAudioReaders = true
        for (entry in valueMap) {
            val intReaderValue: Int
            when (entry.key) {
                KEY_REMOTE_QPOS_BLUETOOTH -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER)
                    if (readersEnabled.contains(intReaderValue.toString()) && entry.value) {
                        readersIds.add(intReaderValue)
                    }
                }
                KEY_REMOTE_BBPOS_BLUETOOTH -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER)
                    if (readersEnabled.contains(intReaderValue.toString()) && entry.value) {
                        readersIds.add(intReaderValue)
                    }
                }
                KEY_REMOTE_BBPOS_AUDIO -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER)
                    if (readersEnabled.contains(intReaderValue.toString()) && entry.value) {
                        readersIds.add(intReaderValue)
                        // Audio readers stay visible only when at least one audio reader passes
                        // both checks.
                        hideAudioReaders = false
                    }
                }
                KEY_REMOTE_QPOS_AUDIO -> {
                    intReaderValue = SrPagoDefinitions.Reader.toInteger(SrPagoDefinitions.Reader.QPOS_AUDIO_READER)
                    if (readersEnabled.contains(intReaderValue.toString()) && entry.value) {
                        readersIds.add(intReaderValue)
                        hideAudioReaders = false
                    }
                }
                else -> {
                }
            }
        }
        sendResultToView(hideAudioReaders, readersIds)
    }

    /**
     * Sets the reader ids first and then, when asked to, hides the audio readers on the same
     * weakly held view.
     */
    private fun sendResultToView(
        hideAudioReaders: Boolean,
        readersIds: ArrayList<Int>
    ) {
        unwrap (availableReadersView){it.setAvailableReaders(readersIds.toIntArray())}
        if (hideAudioReaders) unwrap (availableReadersView){it.hideAudioReaders()}
    }
}
