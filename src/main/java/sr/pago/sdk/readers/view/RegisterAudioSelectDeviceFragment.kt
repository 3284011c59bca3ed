/*
 * Shows one button for each audio reader model. evaluateReadersToShow receives the reader list
 * from the arguments, and the show and hide callbacks set each button's visibility. A tap only
 * stores the choice in audioSelectionLiveData. The observer, registered last, turns that choice
 * into the SDK reader type and puts RegisterAudioDeviceFragment in this fragment's place. Create
 * the fragment through newInstance, because the reader list must be in its arguments.
 */
package sr.pago.sdk.readers.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.srpago.sdkentities.reader.SrPagoDefinitions
import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.features.readers.view.views.AudioReadersView
import sr.pago.sdk.readers.viewmodel.RegisterReaderViewModel

/**
 * Lets the user pick which audio reader to pair, offering only the audio readers that are
 * available, and then shows the audio pairing screen for it in the same container.
 */
class RegisterAudioSelectDeviceFragment : Fragment(), AudioReadersView {

    /**
     * The choices that the buttons emit; showAudioPairing maps each one to its SDK reader type.
     */
    enum class AudioReaders {
        QPOS,
        BBPOS
    }

    private lateinit var viewModel: RegisterReaderViewModel
    private lateinit var qposButton: Button
    private lateinit var bbposButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_audio_select_device, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel = ViewModelProvider(this)[RegisterReaderViewModel::class.java]
        qposButton = view.findViewById(R.id.btn_qpos_audio)
        bbposButton = view.findViewById(R.id.btn_bbpos_audio)
        qposButton.setOnClickListener { viewModel.audioSelectionLiveData.value = AudioReaders.QPOS }
        bbposButton.setOnClickListener { viewModel.audioSelectionLiveData.value = AudioReaders.BBPOS }
        // Runs only after both buttons are assigned, because the show and hide callbacks write to
        // these lateinit fields and would throw if called earlier.
        viewModel.initViewModel(this)
        // requireArguments throws when the fragment was built without newInstance. The cast checks
        // only the ArrayList type, so elements of another type fail only when they are used.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val readers = requireArguments().getSerializable(ARG_READERS)
                as ArrayList<SrPagoDefinitions.Reader>
        viewModel.evaluateReadersToShow(readers)
        viewModel.audioSelectionLiveData.observe(viewLifecycleOwner) { selected ->
            showAudioPairing(selected)
        }
    }

    private fun showAudioPairing(selected: AudioReaders) {
        SrPagoTP.getInstance().prepareReaderType(
            when (selected) {
                AudioReaders.QPOS -> SrPagoDefinitions.Reader.QPOS_AUDIO_READER
                AudioReaders.BBPOS -> SrPagoDefinitions.Reader.BBPOS_AUDIO_READER
            }
        )
        // Fragment.id is the id of the container that holds this fragment, so the pairing screen
        // replaces it in place.
        parentFragmentManager.beginTransaction()
            .replace(id, RegisterAudioDeviceFragment())
            .commit()
    }

    override fun onShowQPosReader() {
        qposButton.visibility = View.VISIBLE
    }

    override fun onHideQPosReader() {
        qposButton.visibility = View.GONE
    }

    override fun onShowBBPosReader() {
        bbposButton.visibility = View.VISIBLE
    }

    override fun onHideBBPosReader() {
        bbposButton.visibility = View.GONE
    }

    companion object {
        private const val ARG_READERS = "availableReaders"

        fun newInstance(availableReaders: ArrayList<SrPagoDefinitions.Reader>): RegisterAudioSelectDeviceFragment {
            val fragment = RegisterAudioSelectDeviceFragment()
            fragment.arguments = Bundle().apply { putSerializable(ARG_READERS, availableReaders) }
            return fragment
        }
    }
}
