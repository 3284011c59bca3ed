/*
 * Lets the user pick a card reader type, Bluetooth or audio, and then opens
 * RegisterVinculationActivity for a result, passing the choice and any available reader ids. A tap
 * first asks to clear an existing pairing, then goes through a hardware check (Bluetooth) or a
 * runtime permission request (audio). selectedReader must be set before goToVinculation runs. When
 * the screen was opened from the register flow, a successful vinculation result, or the skip
 * button, moves on to a card activation activity looked up by class name. A performance trace runs
 * from view creation to onDestroy and counts each reader choice.
 */
package sr.pago.sdk.readers.view

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.utils.Utilities

class RegisterReaderSelectFragment : Fragment() {

    /**
     * Null until the user picks a reader; goToVinculation depends on it being set.
     */
    private var selectedReader: SelectedReader? = null
    /**
     * Set only when the host activity's intent carries fromRegisterActivity as true. It gates both
     * the skip button and the jump after a successful vinculation.
     */
    private var isFromRegister = false
    
    /**
     * Stays null unless setAvailableReaders is called, in which case a null extra is passed on.
     */
    private var availableReaders: IntArray? = null
    /**
     * Created with the fragment, so every view of this fragment shares one trace and its
     * per-reader counters.
     */
    private val readerSelectedTrace: Trace = FirebasePerformance.getInstance().newTrace("reader_selected_trace")

    enum class SelectedReader {
        BLUETOOTH_READER,
        AUDIO_READER
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_register_reader_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Started once per view creation and stopped in onDestroy, so a reader chosen after
        // returning from the vinculation screen is still counted.
        readerSelectedTrace.start();

        // The same confirm flow is used for both reader rows. `it` is the tapped row, so
        // onReaderClicked can tell the rows apart by view id.
        requireView().findViewById<ConstraintLayout>(R.id.lnl_reader_pax)
            .setOnClickListener {

                // With a reader already paired, the old pairing is cleared only if the user
                // confirms. Cancelling leaves it paired and selects nothing.
                if(SrPagoTP.getInstance().isReaderPaired(requireContext())) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.app_name)
                    builder.setMessage(R.string.vinculate_new_reader_confirm)
                    builder.setPositiveButton(R.string.yes_continue_button,
                        { _dialog: DialogInterface, _which: Int ->
                            SrPagoTP.getInstance().clearReaderVinculation(requireContext())
                            // `it` here is still the clicked row, not the dialog, because the
                            // dialog lambda names its own parameters.
                            onReaderClicked(it)
                        })
                    builder.setNegativeButton(R.string.cancel,
                        { _dialog: DialogInterface, _which: Int -> _dialog.dismiss() })
                    builder.create()
                    builder.show()
                } else {
                    onReaderClicked(it)
                }
            }

        requireView().findViewById<ConstraintLayout>(R.id.lnl_audio)
            .setOnClickListener {
                if(SrPagoTP.getInstance().isReaderPaired(requireContext())) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(context)
                    builder.setTitle(R.string.app_name)
                    builder.setMessage(R.string.vinculate_new_reader_confirm)
                    builder.setPositiveButton(R.string.yes_continue_button,
                        { _dialog: DialogInterface, _which: Int ->
                            SrPagoTP.getInstance().clearReaderVinculation(requireContext())
                            onReaderClicked(it)
                        })
                    builder.setNegativeButton(R.string.cancel,
                        { _dialog: DialogInterface, _which: Int -> _dialog.dismiss() })
                    builder.create()
                    builder.show()
                } else {
                    onReaderClicked(it)
                }
            }

        requireView().findViewById<Button>(R.id.btn_buy_reader)
            .setOnClickListener {
                // Opens the page in whatever app handles ACTION_VIEW for that address.
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/shop"))
                startActivity(browserIntent)
            }

        requireView().findViewById<Button>(R.id.btn_skip).setOnClickListener { onSkipClick() }

        // The extra is read from the host activity's intent, so the skip button stays hidden
        // unless that activity was started with the flag set to true.
        activity?.let {
            if(it.intent.hasExtra("fromRegisterActivity")) {
                if(it.intent.getBooleanExtra("fromRegisterActivity", false)) {
                    isFromRegister = true
                    val button = requireView().findViewById<Button>(R.id.btn_skip)
                    button.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For example, RESULT_OK with request code 33 while isFromRegister is false falls through
        // to super, and the user stays on this screen.
        if(resultCode == Activity.RESULT_OK && requestCode == VINCULATION_REQUEST_CODE && isFromRegister) {
            onSkipClick();
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun onSkipClick() {
        try {
            // The class is resolved by name at run time. If the app doesn't contain it,
            // ClassNotFoundException is caught and printed, and no screen opens.
            val intent: Intent = Intent(context, Class.forName("com.cobra.srpagopos.activities.ActivateCardActivity"))

            // The extra holds Class.toString(), which is "class " followed by the fully qualified
            // name, not the bare name.
            intent.putExtra("from", RegisterReaderActivity::class.java.toString())
            startActivity(intent)

        } catch (ex: ClassNotFoundException) {
            ex.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults (a cancelled request) counts as a denial. Any denial of either
        // permission, for any request code, shows the settings dialog.
        if(grantResults.size > 1 && PackageManager.PERMISSION_GRANTED == grantResults[0] && PackageManager.PERMISSION_GRANTED == grantResults[1] ) {
            when (requestCode) {
                // The request code names the audio reader, so a fragment recreated while the
                // request was showing knows the choice too.
                MIC_PERMISSION_REQUEST -> {
                    selectedReader = SelectedReader.AUDIO_READER
                    // Both permissions are granted now, so onAudioSelected goes straight to
                    // vinculation instead of asking again.
                    onAudioSelected()
                }
                else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        } else {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.pairing_missing_permissions_title)
            builder.setMessage(R.string.pairing_missing_audio_permissions)
            builder.setPositiveButton(android.R.string.ok) { _dialog: DialogInterface, _which: Int ->
                Utilities.goToSettings(activity)
            }
            builder.create()
            builder.show()
        }
    }

    /**
     * Reader click listener
     */
    fun onReaderClicked(view: View) {
        // Ids other than the two reader rows do nothing.
        when (view.id ) {
            R.id.lnl_reader_pax -> {
                selectedReader = SelectedReader.BLUETOOTH_READER
                onBluetoothSelected()
                // The counter records the tap even if a dialog that follows is cancelled.
                readerSelectedTrace.incrementMetric("bluetooth_reader", 1)
            }
            R.id.lnl_audio -> {
                selectedReader = SelectedReader.AUDIO_READER
                // onAudioSelected asks for the microphone first when it is not granted yet.
                onAudioSelected()
                // Counted even when a permission prompt follows and is later denied.
                readerSelectedTrace.incrementMetric("audio_reader", 1)
            }
        }
    }



    /**
     * On Bluetooth Reader selected
     *
     * if it has bluetooth le hardware, or no bluetooth hardware at all, start vinculation
     * else, if it does not have bluetooth le hardware but have basic bluetooth, send alert
     * and if the user confirms it, start vinculation
     */
    private fun onBluetoothSelected() {
        // A null default adapter means the device has no Bluetooth adapter, so the BLE shortcut is
        // skipped.
        if(BluetoothAdapter.getDefaultAdapter() != null) {

            if( activity == null) {
                goToVinculation()
                return
            }

            if(activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                goToVinculation()
                return
            }
        }

        // Reached when there is no adapter, or there is an adapter without BLE. Only the second
        // case can report FEATURE_BLUETOOTH and get the warning dialog.
        if(activity!!.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle(R.string.pairing_missing_permissions_title)
            builder.setMessage(R.string.no_ble_detected)
            builder.setPositiveButton(R.string.yes_continue_button,
                { _dialog: DialogInterface, _which: Int ->
                    goToVinculation()
                })
            builder.setNegativeButton(R.string.cancel,
                { _dialog: DialogInterface, _which: Int -> _dialog.dismiss() })
            builder.create()
            builder.show()

        } else {
            goToVinculation()
        }
    }

    private fun onAudioSelected() {
        // Before API 23, permissions are granted at install time, so no runtime check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                &&  ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                goToVinculation()
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(requireActivity(),
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS),
                    MIC_PERMISSION_REQUEST)
            }
        } else {
            goToVinculation()
        }
    }

    /**
     * send intent to vinculation activity
     */
    private fun goToVinculation() {
        // Works from both onReaderClicked and the permission result, since each sets
        // selectedReader first.
        var intent: Intent = Intent(activity, RegisterVinculationActivity::class.java)
        // Throws if selectedReader is still null. Only onReaderClicked and the microphone
        // permission result set it, so every path here must come from one of them.
        intent.putExtra(EXTRA_SELECTED_READER, selectedReader!!.name)
        // Passes the stored array as it is, which may be null.
        intent.putExtra(EXTRA_AVAILABLE_READERS, availableReaders)
        // The result comes back to onActivityResult under VINCULATION_REQUEST_CODE.
        startActivityForResult(intent, VINCULATION_REQUEST_CODE)
    }

    override fun onDestroy() {
        super.onDestroy()
        readerSelectedTrace.stop()
    }

    /**
     * requireView throws if called before onCreateView or after the view is destroyed. The
     * listener is removed too, so the row can no longer reach onReaderClicked if it is shown
     * again.
     */
    public fun hideAudioOption() {
        val layout = requireView().findViewById<ConstraintLayout>(R.id.lnl_audio)
        layout.visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.lnl_audio)
            .setOnClickListener(null)
    }

    fun setAvailableReaders(availableIds: IntArray) {
        // Keeps the caller's array reference; it is read only when goToVinculation builds its
        // intent.
        availableReaders = availableIds
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the vinculation result.
         */
        private const val VINCULATION_REQUEST_CODE = 33
        /**
         * Public so other classes can match the microphone request code.
         */
        public const val MIC_PERMISSION_REQUEST = 691

        /**
         * Extra keys under which goToVinculation stores the reader enum name and the available
         * reader ids.
         */
        const val EXTRA_SELECTED_READER: String = "extraSelectedReader"
        const val EXTRA_AVAILABLE_READERS: String = "extraAvailableReaders"
    }
}
