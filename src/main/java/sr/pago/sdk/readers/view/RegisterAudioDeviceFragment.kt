/*
 * Runs the audio reader pairing screen. It starts the reader through SrPagoTP with itself as
 * ReaderListener and maps the listener callbacks onto four statuses, each of which sets the
 * labels, the button and the toolbar. The continue button either finishes the activity with
 * RESULT_OK or, after a failure, restarts the reader or starts its autoconfig behind a progress
 * dialog. Communication errors are counted, so the third one offers autoconfig instead of a plain
 * retry. Lifecycle methods stop the reader on pause, restart it through the permission check on
 * resume, and keep the status across recreation.
 */
package sr.pago.sdk.readers.view

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.srpago.sdkentities.reader.SrPagoDefinitions

import java.util.Hashtable

import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.interfaces.ReaderListener
import sr.pago.sdk.readers.viewmodel.RegisterReaderViewModel
import sr.pago.sdk.utils.Logger
import sr.pago.sdk.utils.Utilities

class RegisterAudioDeviceFragment : Fragment(), ReaderListener {

    /**
     * One of the companion status constants. It decides what the continue button does and is the
     * only value written in onSaveInstanceState.
     */
    private var currentStatus: Int = INITIAL
    /**
     * Number of COMMUNICATION_ERROR retries already offered. Starting from 0, errors one and two
     * raise it to 1 and 2 and show a retry, and error three finds 2 and switches to autoconfig.
     */
    private var retryTimes: Int = 0
    private var retry: Boolean = false
    /**
     * Set once the retries run out, and stays set until the view is recreated. While true, the
     * continue button starts autoconfig instead of restarting the reader.
     */
    private var useAutoconfig: Boolean = false
    /**
     * Non-null only while an autoconfig dialog is held. The autoconfig callbacks check it before
     * touching the dialog.
     */
    protected var progressDialog: ProgressDialog? = null
    private lateinit var lblAudioStatus: TextView
    private lateinit var lblAudioDescription: TextView
    private lateinit var imgAudio: ImageView
    private lateinit var btnContinue: Button
    private lateinit var registerAudioViewModel: RegisterReaderViewModel

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Reset on each new view, so the retry count starts over unless a restored FAILED status
        // sets it again below.
        useAutoconfig = false
        retryTimes = 0
        registerAudioViewModel = ViewModelProviders.of(this).get(RegisterReaderViewModel::class.java)
        // Only a recreated fragment has saved state. Every status is replayed after 500 ms so
        // that onViewCreated has bound the views first.
        savedInstanceState?.let {
            currentStatus = it.getInt(STATUS)
            when (currentStatus) {
                CONNECTING -> Handler().postDelayed({ handleConnecting() }, 500)
                SUCCESS -> Handler().postDelayed({ handleDeviceConnected() }, 500)
                FAILED -> {
                    // A restored failure counts as one retry already used, so the next
                    // communication error still shows a retry and the one after offers autoconfig.
                    retryTimes = 1
                    Handler().postDelayed({ handleError() }, 500)
                }
                else -> {
                    useAutoconfig = false
                    retryTimes = 0
                    Handler().postDelayed({ handleInitial() }, 500)
                }
            }
        }

        return inflater.inflate(R.layout.fragment_audio_vinculation, container, false)
    }

    /**
     * Set only by the continue button, just before the activity finishes.
     */
    private var isClosing: Boolean = false
    /**
     * Records that onPause stopped the reader, so onResume restarts it only in that case.
     */
    private var readerStopped: Boolean = false

    override fun onPause() {
        super.onPause()
        // isClosing is set just before finishing with RESULT_OK. This keeps the reader running
        // when the user leaves by the continue button, while any other pause stops it until
        // onResume.
        if (!isClosing) {
            SrPagoTP.getInstance().stopReader()
            readerStopped = true
        }
    }

    override fun onResume() {
        super.onResume()
        // A reader stopped on pause starts again, once the audio permissions are granted (the
        // user may have just granted them in settings).
        if (readerStopped) {
            readerStopped = false
            verifyPermissions()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The autoconfig dialog belongs to this view's window, so it goes with it.
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the status is kept across recreation. retryTimes and useAutoconfig are rebuilt in
        // onCreateView, and the dialog is dismissed in onDestroyView.
        outState.putInt(STATUS, currentStatus)
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imgAudio = view.findViewById(R.id.img_audio_status)
        lblAudioStatus = view.findViewById(R.id.lbl_audio_status)
        lblAudioDescription = view.findViewById(R.id.lbl_audio_description)
        btnContinue = view.findViewById(R.id.btn_continue)
        btnContinue.setOnClickListener {
            Log.d(TAG, "onContinueClicked()")
            // Every status other than FAILED counts as done, so the click closes the screen with
            // RESULT_OK.
            if (currentStatus != FAILED) {
                isClosing = true
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            } else {
                retry = true;
                // A plain retry puts the screen back to INITIAL and starts the reader again with
                // this fragment as listener, so the same callbacks drive the next attempt.
                if (!useAutoconfig) {
                    handleInitial()
                    btnContinue.visibility = View.GONE
                    SrPagoTP.getInstance().startReader(requireContext(), this)
                } else {
                    // The dialog has a fixed range of 0 to 100, which matches the percentage set
                    // in onAudioAutoConfigProgressUpdate. It cannot be closed by touch or back,
                    // only by its cancel button.
                    progressDialog = ProgressDialog(requireContext()).apply {
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        setTitle("Configurando")
                        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                        max = 100
                        isIndeterminate = false
                        setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), autoconfigCancelListener)
                        show()
                    }
                    // The outcome arrives later through onAudioAutoConfigProgressUpdate,
                    // onAudioAutoConfigCompleted or onAudioAutoConfigFailed.
                    SrPagoTP.getInstance().reader.startAutoconfig()
                }
            }
        }

        // The first start of the reader also goes through the permission check.
        verifyPermissions()
        registerAudioViewModel.setContext(requireContext().applicationContext)
        // Only the choice of illustration depends on the reader type; the pairing flow is the same
        // for both.
        if (SrPagoTP.getInstance().requireReaderType() === SrPagoDefinitions.Reader.QPOS_AUDIO_READER) {
            imgAudio.setImageResource(R.drawable.il_lector_v_2)
        } else {
            imgAudio.setImageResource(R.drawable.il_lector_v_1)
        }
    }

    /**
     * Only the dialog is dismissed; nothing here stops the reader's autoconfig.
     */
    private val autoconfigCancelListener = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * On API 23 and above, both RECORD_AUDIO and MODIFY_AUDIO_SETTINGS must already be granted,
     * and the reader starts only then. Otherwise the user is sent to settings, which pauses the
     * fragment and stops the reader, so the check runs again in onResume. Below API 23 the reader
     * starts at once.
     */
    private fun verifyPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                SrPagoTP.getInstance().startReader(requireContext(), this)
            } else {
                goToPermissionSettings()
            }
        } else {
            SrPagoTP.getInstance().startReader(requireContext(), this)
        }
    }

    /**
     * The dialog cannot be cancelled and has a single button, so the only way past it is the app
     * settings screen.
     */
    private fun goToPermissionSettings() {
        AlertDialog.Builder(requireContext()).apply {
            setTitle(R.string.app_name)
            setMessage("Para poder usar Sr. Pago, es necesario dar algunos permisos.")
            setNeutralButton("Ir a configuración") { _, _ ->
                Utilities.goToSettings(activity)
            }
            setCancelable(false)
            create()
            show()
        }
    }

    /**
     * Unlike the other handlers, this one can run before the views are bound. In that case it
     * still records the status and shows the toolbar.
     */
    private fun handleInitial() {
        Log.d(TAG, "handleInitial()")
        currentStatus = INITIAL
        // Each handler casts the host, so the fragment must be hosted by
        // RegisterVinculationActivity or the cast throws.
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        // Views may not be bound yet when called before onViewCreated
        if (this::lblAudioStatus.isInitialized) {
            lblAudioStatus.setText(R.string.pairing_initial_audio)
            lblAudioDescription.text = ""
            btnContinue.visibility = View.GONE
        }
    }

    /**
     * The reader has connected but has not yet sent its info, and SUCCESS waits for
     * onReturnReaderInfo.
     */
    private fun handleConnecting() {
        Log.d(TAG, "handleConnecting()")
        currentStatus = CONNECTING
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        lblAudioStatus.setText(R.string.pairing_title)
        lblAudioDescription.setText(R.string.pairing_message)
        btnContinue.visibility = View.GONE
    }

    /**
     * The continue button becomes the accept action that closes the screen. True is posted to
     * mReaderStateLiveData with postValue, so this can be called off the main thread.
     */
    private fun handleDeviceConnected() {
        Log.d(TAG, "handleDeviceConnected()")
        currentStatus = SUCCESS
        if (activity != null) {
            (activity as RegisterVinculationActivity).hideToolbar()
        }
        btnContinue.visibility = View.VISIBLE
        lblAudioStatus.setText(R.string.pairing_success)
        lblAudioDescription.setText(R.string.pairing_message)
        btnContinue.setText(R.string.accept)
        SrPagoTP.getInstance().mReaderStateLiveData.postValue(true)
    }

    /**
     * Sets FAILED with a retry label. Whether the click restarts the reader or starts autoconfig
     * depends on useAutoconfig, not on this label.
     */
    private fun handleError() {
        Log.d(TAG, "handleError()")
        currentStatus = FAILED
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        lblAudioStatus.setText(R.string.pairing_error_title)
        lblAudioDescription.setText(R.string.pairing_error_message)
        btnContinue.visibility = View.VISIBLE
        btnContinue.setText(R.string.retry)
    }

    /**
     * Same FAILED status and texts as handleError. Only the button label differs, because
     * useAutoconfig is already true when this runs.
     */
    private fun handleAutoConfig() {
        Log.d(TAG, "handleAutoConfig()")
        currentStatus = FAILED
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        lblAudioStatus.setText(R.string.pairing_error_title)
        lblAudioDescription.setText(R.string.pairing_error_message)
        btnContinue.visibility = View.VISIBLE
        btnContinue.setText(R.string.use_autoconfig)
    }

    /**
     * The button is hidden, so after a failed autoconfig the screen offers no further action.
     */
    private fun handleAutoConfigFailed() {
        Log.d(TAG, "handleAutoConfigFailed()")
        currentStatus = FAILED
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        lblAudioStatus.setText(R.string.pairing_error_title)
        lblAudioDescription.setText(R.string.device_incompatible)
        btnContinue.visibility = View.GONE
    }

    /**
     * A connection alone only means connecting; the reader info that follows completes the
     * pairing.
     */
    override fun onReaderConnected() {
        handleConnecting()
    }

    override fun onReaderConnecting() {
        // Not necessary
    }

    override fun onReaderDisconnected() {
        // isAdded comes first because requireContext throws once the fragment is detached. A
        // reader that is still paired keeps the current screen, but false is posted either way.
        if (isAdded && !SrPagoTP.getInstance().isReaderPaired(requireContext())) {
            handleInitial()
        }
        SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
    }

    override fun onError(errorCode: SrPagoDefinitions.Error) {
        Log.e(TAG, "onError() with: error = [$errorCode]")
        // Only communication errors count toward the retry limit. Any other error shows a retry
        // without changing retryTimes.
        if (errorCode == SrPagoDefinitions.Error.COMMUNICATION_ERROR) {
            if (retryTimes < 2) {
                retryTimes++
                handleError()
            } else {
                useAutoconfig = true
                handleAutoConfig()
            }
        } else {
            handleError()
        }
    }

    override fun onReturnReaderInfo(readerInfo: Hashtable<String, String>?) {
        Log.d(TAG, "onReturnReaderInfo() with: deviceInfoData = [$readerInfo]")
        // Null info is ignored and the status stays as it was. Otherwise the info is saved through
        // the view model before the screen shows success.
        if (readerInfo != null) {
            registerAudioViewModel.saveReaderInfo(readerInfo)
            handleDeviceConnected()
        }
    }

    /**
     * Completion only closes the dialog. The status stays FAILED, and useAutoconfig stays true, so
     * another click runs autoconfig again.
     */
    override fun onAudioAutoConfigCompleted() {
        Logger.logWarning(TAG, "onAudioAutoConfigCompleted")
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    override fun onAudioAutoConfigProgressUpdate(percentage: Double) {
        Logger.logWarning(TAG, "onAutoConfigUpdate")
        if (progressDialog != null) {
            // toInt truncates, so 42.9 percent shows as 42.
            progressDialog?.progress = percentage.toInt()
        }
    }

    override fun onAudioAutoConfigFailed() {
        Logger.logWarning(TAG, "onAudioAutoConfigFailed")
        if (progressDialog != null) {
            progressDialog?.dismiss()
            progressDialog = null
        }
        // The dialog is cleared first, then the screen shows the device as incompatible.
        handleAutoConfigFailed()
    }

    /**
     * The status values are saved in the Bundle under STATUS and compared by value in
     * onCreateView.
     */
    companion object {
        private val TAG = "RegisterAudioFragment"
        private val STATUS = "status"
        private val INITIAL = 1
        private val CONNECTING = 2
        private val SUCCESS = 3
        private val FAILED = 4
    }
}
