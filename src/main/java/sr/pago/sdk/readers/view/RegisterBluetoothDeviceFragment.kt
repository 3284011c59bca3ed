/*
 * Runs a screen that searches for Bluetooth card readers, lets the user pick one, connects it
 * through SrPagoTP and shows the outcome. Once the location permission is granted, initFragment
 * starts discovery on RegisterReaderViewModel and, a moment later, subscribes to its found-device,
 * scan-state and register LiveData. Found devices fill a BluetoothDevicesAdapter that gets this
 * fragment as its SelectedDeviceCallback, so a pick lands in onDeviceSelected, which stops the
 * scan and asks the view model to connect. A non-empty address from deviceRegisterLiveData is
 * handed to SrPagoTP, which reports back through the ReaderListener methods. currentStatus holds
 * one of four screen states, each drawn by a handle method, and is saved with the chosen device so
 * a recreated screen redraws the same step.
 */
package sr.pago.sdk.readers.view

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.srpago.sdkentities.reader.SrPagoDefinitions

import java.util.Hashtable
import java.util.Locale

import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.interfaces.ReaderListener
import sr.pago.sdk.readers.adapter.BluetoothDevicesAdapter
import sr.pago.sdk.readers.callback.SelectedDeviceCallback
import sr.pago.sdk.readers.viewmodel.RegisterReaderViewModel
import sr.pago.sdk.utils.Logger

class RegisterBluetoothDeviceFragment : Fragment(), SelectedDeviceCallback, ReaderListener {
    /**
     * Reader kind inferred from the chosen device's name. It is set on selection or restore, and
     * defaulted to NO_READER before saving so the restore always has a value to read back.
     */
    private lateinit var selectedReader: Reader
    /**
     * Holds INITIAL, CONNECTING, SUCCESS or FAILED. The scan observers ignore events unless it is
     * INITIAL, and the continue button reads it to choose between finishing and retrying.
     */
    private var currentStatus = INITIAL
    /**
     * Found devices in arrival order. Every adapter is built over this same list, and it starts
     * empty each time the view is created.
     */
    private var devices: ArrayList<BluetoothDevice> = ArrayList()
    private lateinit var bluetoothDevicesAdapter: BluetoothDevicesAdapter
    /**
     * Last selected device, kept so the retry button can reconnect it, and saved across
     * recreation.
     */
    private var bluetoothDevice: BluetoothDevice? = null
    /**
     * Set once a device is chosen and never cleared here, so onStop does not stop a scan that
     * onDeviceSelected already stopped.
     */
    private var discoveryStopped = false
    /**
     * True between onStop and the next onStart. This lets onStart re-register only after a real
     * stop and not on the first start, where initFragment does it instead.
     */
    private var stopped = false
    /**
     * Read from the arguments on each access. requireArguments throws if the fragment was built
     * without arguments.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private val availableOldReaders: ArrayList<SrPagoDefinitions.Reader>
        get() = requireArguments().getSerializable(ARG_READERS) as ArrayList<SrPagoDefinitions.Reader>
    private lateinit var registerReaderViewModel: RegisterReaderViewModel
    private lateinit var searchingViewsGroup: Group
    private lateinit var connectingViewsGroup: Group
    private lateinit var searchingProgressBar: ProgressBar
    private lateinit var turnOnAnimation: LottieAnimationView
    private lateinit var statusAnimation: LottieAnimationView
    private lateinit var readerImageView: ImageView
    private lateinit var statusConnectingTextView: TextView
    private lateinit var titleTextView: TextView
    private lateinit var descriptionTextView: TextView
    private lateinit var devicesRecyclerView: RecyclerView
    private lateinit var continueButton: Button

    private fun setAvailableReaders(availableOldReaders: ArrayList<SrPagoDefinitions.Reader>) {
        arguments = Bundle().apply { putSerializable(ARG_READERS, availableOldReaders) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A recreated view starts with no devices, so devices found earlier must be discovered
        // again.
        devices = arrayListOf()
        val view = inflater.inflate(R.layout.fragment_bluetooth_pair, container, false)
        searchingViewsGroup = view.findViewById(R.id.grp_bt1)
        connectingViewsGroup = view.findViewById(R.id.grp_bt2)
        searchingProgressBar = view.findViewById(R.id.pgr_searching)
        turnOnAnimation = view.findViewById(R.id.animation_turn_on)
        statusAnimation = view.findViewById(R.id.animation_status)
        readerImageView = view.findViewById(R.id.img_reader)
        statusConnectingTextView = view.findViewById(R.id.lbl_status_config)
        titleTextView = view.findViewById(R.id.lbl_bluetooth_connecting_title)
        descriptionTextView = view.findViewById(R.id.lbl_bluetooth_connecting_description)
        devicesRecyclerView = view.findViewById(R.id.devices_list)
        continueButton = view.findViewById(R.id.btn_accept)

        // The saved step is redrawn before any observer exists, and any status outside the four
        // constants falls back to the searching layout.
        if(savedInstanceState != null) {
            currentStatus = savedInstanceState.getInt("status")
            selectedReader = savedInstanceState.getSerializable("selectedType") as Reader
            bluetoothDevice = savedInstanceState.getParcelable("device")
            when (currentStatus) {
                INITIAL -> handleInitial()
                CONNECTING -> handleDeviceSelected()
                SUCCESS -> handleDeviceConnected()
                FAILED -> handleError()
                else -> handleInitial()
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        turnOnAnimation.setImageAssetsFolder("images/turnOn")
        // The button is shown only in the success and failed layouts. On success it returns
        // RESULT_OK and closes the activity. On failure it reruns onDeviceSelected with the saved
        // device, and does nothing if no device was kept.
        continueButton.setOnClickListener {
            if (currentStatus != FAILED) {
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            } else {
                bluetoothDevice?.let { bluetoothDevice -> onDeviceSelected(bluetoothDevice) }
            }
        }
        // Without the permission, setup waits for onRequestPermissionsResult, which calls
        // initFragment once the permission is granted.
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initFragment()
        } else {
            ActivityCompat.requestPermissions(
                requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                REQUEST_CODE_LOCATION
            )
        }
    }

    private fun initFragment() {
        turnOnAnimation.playAnimation()
        devicesRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        registerReaderViewModel =
            ViewModelProviders.of(this).get(RegisterReaderViewModel::class.java)
        registerReaderViewModel.setContext(requireContext())
        // A screen restored as paired or failed keeps its state (retry reconnects the saved
        // device). Otherwise the search starts; a connection under way belonged to the destroyed
        // screen's listener, so a restored connecting screen starts over too.
        if (currentStatus != SUCCESS && currentStatus != FAILED) {
            registerReaderViewModel.startDiscovery()
            handleInitial()
        }
        // Observers are attached 200 ms later through a Handler on the current thread's looper,
        // not in the same pass as the discovery start.
        Handler().postDelayed({
            initObservers()
        }, 200L)
    }

    private fun initObservers() {
        // Devices are de-duplicated by Bluetooth name, not by address. A device with a null name
        // is never matched, so each one is appended. On every new device the adapter is rebuilt
        // and the reader filters re-applied. Past the search (a restored paired or failed screen)
        // the last device and scan state that the view model replays are ignored.
        registerReaderViewModel.deviceFoundLiveData.observe(this, Observer { btDevice ->
            if (currentStatus != INITIAL) return@Observer
            currentStatus = INITIAL
            var exists = false
            if (btDevice.name != null) {
                for (btDev in devices) {
                    if (btDev.name != null && btDev.name == btDevice.name) {
                        exists = true
                        break
                    }
                }
            }
            if (!exists) {
                devices.add(btDevice)
                bluetoothDevicesAdapter = BluetoothDevicesAdapter(devices)
                bluetoothDevicesAdapter.setCallback(this)
                bluetoothDevicesAdapter.applyFiltersFor(availableOldReaders)
                devicesRecyclerView.adapter = bluetoothDevicesAdapter
                // The first new device switches the screen to the list layout with the progress
                // bar shown.
                handleDevices()
            }
        })
        registerReaderViewModel.discoveryActiveLiveData
            .observe(this, Observer { discoveryActive ->
                if (currentStatus != INITIAL) return@Observer
                // When the scan ends, the progress bar is hidden and the adapter is rebuilt once
                // more over the current list with the filters applied.
                if (discoveryActive!!) {
                    searchingProgressBar.visibility = View.VISIBLE
                } else {
                    searchingProgressBar.visibility = View.GONE
                    bluetoothDevicesAdapter = BluetoothDevicesAdapter(devices)
                    bluetoothDevicesAdapter.setCallback(this)
                    bluetoothDevicesAdapter.applyFiltersFor(availableOldReaders)
                    devicesRecyclerView.adapter = bluetoothDevicesAdapter
                }
            })
        registerReaderViewModel.deviceRegisterLiveData
            .observe(this, Observer { deviceId ->
                if (!deviceId.isEmpty()) {
                    SrPagoTP.getInstance().setBluetoothAddress(deviceId)
                    // startReader is skipped when the fragment is detached, because
                    // requireActivity would throw there.
                    if (isAdded) {
                        SrPagoTP.getInstance().startReader(requireActivity(), this)
                    }
                } else {
                    onError(SrPagoDefinitions.Error.INVALID_BLUETOOTH_ADDRESS)
                }
            })
    }

    /**
     * Called from onStop so that the initObservers call in onStart does not add a second observer
     * to each LiveData.
     */
    private fun unregisterObservers() {
        registerReaderViewModel.deviceFoundLiveData.removeObservers(this)
        registerReaderViewModel.discoveryActiveLiveData.removeObservers(this)
        registerReaderViewModel.deviceRegisterLiveData.removeObservers(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Before any pick, selectedReader is unset and reading it would throw. NO_READER fills it
        // so the restore in onCreateView can read it back.
        if (!this::selectedReader.isInitialized) {
            selectedReader = Reader.NO_READER
        }
        outState.putInt("status", currentStatus)
        outState.putSerializable("selectedType", selectedReader)
        outState.putParcelable("device", bluetoothDevice)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // What onStop stopped starts again when the screen comes back: the observers, and the
        // search while the screen is still searching.
        if (stopped) {
            stopped = false
            // A screen that is connecting or finished does not restart the scan, but it still gets
            // its observers back.
            if (currentStatus == INITIAL) {
                registerReaderViewModel.startDiscovery()
            }
            initObservers()
        }
    }

    override fun onStop() {
        super.onStop()
        // Nothing was started while the location permission is still awaited.
        if (!this::registerReaderViewModel.isInitialized) return
        // After a selection, the scan was already stopped in onDeviceSelected.
        if (!discoveryStopped) {
            registerReaderViewModel.stopDiscovery()
        }
        unregisterObservers()
        stopped = true
    }

    override fun onDeviceSelected(bluetoothDevice: BluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice
        selectedReader = getReaderType(bluetoothDevice)
        // The device and reader type are stored at once. The layout switch, scan stop and connect
        // run 800 ms later, so a retry from the failed layout also repeats that delay.
        Handler().postDelayed({
            handleDeviceSelected()
            // Set before stopDiscovery so a later onStop skips a second stop.
            discoveryStopped = true
            registerReaderViewModel.stopDiscovery()
            registerReaderViewModel.connectReader(bluetoothDevice)
        }, 800L)
    }

    /**
     * Shows the searching layout with the list and progress bar hidden. handleDevices reveals both
     * once a device arrives.
     */
    private fun handleInitial() {
        Log.d(TAG, "handleInitial()")
        currentStatus = INITIAL
        if (isAdded) {
            (requireActivity() as RegisterVinculationActivity).showToolbar()
        }
        searchingViewsGroup.visibility = View.VISIBLE
        connectingViewsGroup.visibility = View.GONE
        continueButton.visibility = View.GONE
        searchingProgressBar.visibility = View.GONE
        devicesRecyclerView.visibility = View.GONE
    }

    /**
     * Shows the connecting layout. The reader picture follows selectedReader, and NO_READER leaves
     * whatever image was already set.
     */
    private fun handleDeviceSelected() {
        Log.d(TAG, "handleDeviceSelected()")
        currentStatus = CONNECTING
        if (isAdded) {
            (requireActivity() as RegisterVinculationActivity).hideToolbar()
            when (selectedReader) {
                Reader.PIN_READER -> readerImageView.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_pax_reader)
                )
                Reader.NO_PIN_READER -> readerImageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(), R.drawable.img_reader_select_bluetooth
                    )
                )
                else -> { }
            }
        }
        // Each result state hides the status animation, swaps its asset, and shows it again 150 ms
        // later.
        statusAnimation.visibility = View.INVISIBLE
        onConnecting()
        Handler().postDelayed({
            statusAnimation.visibility = View.VISIBLE
        }, 150)
        searchingViewsGroup.visibility = View.GONE
        connectingViewsGroup.visibility = View.VISIBLE
        continueButton.visibility = View.GONE
        searchingProgressBar.visibility = View.GONE
        devicesRecyclerView.visibility = View.GONE
        titleTextView.setText(R.string.pairing_title)
        descriptionTextView.setText(R.string.pairing_message)
    }

    /**
     * Besides drawing the success layout, this posts true to SrPagoTP's reader state LiveData and
     * marks the final step on the activity when attached.
     */
    private fun handleDeviceConnected() {
        Log.d(TAG, "handleDeviceConnected()")
        currentStatus = SUCCESS
        if (isAdded) {
            (requireActivity() as RegisterVinculationActivity).hideToolbar()
        }
        statusAnimation.visibility = View.INVISIBLE
        onSuccess()
        Handler().postDelayed({
            statusAnimation.visibility = View.VISIBLE
        }, 150)
        statusConnectingTextView.visibility = View.VISIBLE
        devicesRecyclerView.visibility = View.GONE
        titleTextView.setText(R.string.pairing_success)
        descriptionTextView.setText(R.string.pairing_message)
        continueButton.setText(R.string.accept)
        continueButton.visibility = View.VISIBLE

        // postValue delivers the value on the main thread, so this line can run from any thread.
        SrPagoTP.getInstance().mReaderStateLiveData.postValue(true)
        if(isAdded && requireActivity() is RegisterVinculationActivity)
            (requireActivity() as RegisterVinculationActivity).setFinalStep(true)
    }

    /**
     * Returns to the search layout with the list and progress bar visible. It reads
     * bluetoothDevicesAdapter, so it is only called after the found-device observer has assigned
     * it.
     */
    private fun handleDevices() {
        Log.d(TAG, "handleDevices()")
        currentStatus = INITIAL
        if (isAdded) {
            (requireActivity() as RegisterVinculationActivity).showToolbar()
        }
        searchingViewsGroup.visibility = View.VISIBLE
        connectingViewsGroup.visibility = View.GONE
        continueButton.visibility = View.GONE
        searchingProgressBar.visibility = View.VISIBLE
        devicesRecyclerView.visibility = View.VISIBLE
        if (bluetoothDevicesAdapter.itemCount != 0) {
            devicesRecyclerView.adapter = bluetoothDevicesAdapter
        }
    }

    /**
     * Reached through onError or a restored FAILED state. The continue button becomes a retry
     * button, and the toolbar check uses a null activity test rather than isAdded.
     */
    private fun handleError() {
        Log.d(TAG, "handleError()")
        currentStatus = FAILED
        if (activity != null) {
            (activity as RegisterVinculationActivity).showToolbar()
        }
        statusAnimation.visibility = View.INVISIBLE
        onFailed()
        Handler().postDelayed({
            statusAnimation.visibility = View.VISIBLE
        }, 150)
        searchingViewsGroup.visibility = View.GONE
        connectingViewsGroup.visibility = View.VISIBLE
        continueButton.visibility = View.VISIBLE
        searchingProgressBar.visibility = View.GONE
        devicesRecyclerView.visibility = View.GONE
        titleTextView.setText(R.string.pairing_error_title)
        descriptionTextView.setText(R.string.pairing_error_message)
        continueButton.setText(R.string.retry)
    }

    /**
     * The three animation setters differ only in scale, repeat and asset: success plays once at
     * 0.15, failure loops at 2.2, and connecting loops at 0.1.
     */
    private fun onSuccess() {
        statusAnimation.scale = 0.15f
        statusAnimation.repeatCount = 0
        statusAnimation.setAnimation("bt_success.json")
        statusAnimation.playAnimation()
    }

    private fun onFailed() {
        statusAnimation.scale = 2.2f
        statusAnimation.repeatCount = ValueAnimator.INFINITE
        statusAnimation.setAnimation("bt_failed.json")
        statusAnimation.playAnimation()
    }

    private fun onConnecting() {
        statusAnimation.scale = 0.1f
        statusAnimation.repeatCount = ValueAnimator.INFINITE
        statusAnimation.setAnimation("bt_connecting.json")
        statusAnimation.playAnimation()
    }

    // Infers the reader model from the device's Bluetooth name
    private fun getReaderType(bluetoothDevice: BluetoothDevice): Reader {
        // Checks run in order and the first match wins. "MPOS" and "CHB" are matched
        // case-sensitively, while "D180" and "C-ME30S" are matched after uppercasing. So "d180
        // reader" gives PIN_READER, but a name holding both "MPOS" and "D180" gives NO_PIN_READER.
        // A null or unmatched name also gives NO_PIN_READER.
        if (bluetoothDevice.name != null) {
            if (bluetoothDevice.name.contains("MPOS")) {
                return Reader.NO_PIN_READER
            }
            if (bluetoothDevice.name.contains("CHB")) {
                return Reader.NO_PIN_READER
            }
            if (bluetoothDevice.name.uppercase(Locale.getDefault()).contains("D180")) {
                return Reader.PIN_READER
            }
            if (bluetoothDevice.name.uppercase(Locale.getDefault()).contains("C-ME30S")) {
                return Reader.PIN_READER
            }
        }
        return Reader.NO_PIN_READER
    }

    /**
     * Reached both from SrPagoTP's listener and from onReturnReaderInfo, and either path draws the
     * success layout.
     */
    override fun onReaderConnected() {
        Log.d(TAG, "onReaderConnected")
        handleDeviceConnected()
    }

    override fun onReaderConnecting() {
        Log.d(TAG, "onReaderConnecting()")
    }

    override fun onReaderDisconnected() {
        Log.d(TAG, "onReaderDisconnected: BT Failed, retrying")
        // Posts false to the shared reader state without changing the layout or currentStatus.
        SrPagoTP.getInstance().mReaderStateLiveData.postValue(false)
    }

    /**
     * The audio auto-config callbacks are not used by this screen.
     */
    override fun onAudioAutoConfigFailed() {}

    override fun onAudioAutoConfigProgressUpdate(percentage: Double) {}

    override fun onAudioAutoConfigCompleted() {}

    override fun onReturnReaderInfo(readerInfo: Hashtable<String, String>?) {
        Log.d(TAG, "onReturnReaderInfo")
        // A null table is ignored. Otherwise the info is saved through the view model and the
        // screen moves to success.
        if (readerInfo != null) {
            Logger.logDebug("hashtable", readerInfo.toString())
            registerReaderViewModel.saveReaderInfo(readerInfo)
            onReaderConnected()
        }
    }

    override fun onError(errorCode: SrPagoDefinitions.Error?) {
        // Every error code, including null, leads to the same failed layout, and the code itself
        // is not read.
        handleError()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION) {
            // A denial shows a toast and requests the permission again, so the screen keeps asking
            // until it is granted.
            if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                initFragment()
            } else {
                Toast.makeText(
                    requireContext(),
                    R.string.pairing_missing_location_permission,
                    Toast.LENGTH_SHORT
                ).show()
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CODE_LOCATION
                )
            }
        }
    }

    /**
     * Reader kinds used to pick the connecting image. NO_READER only fills selectedReader before
     * saving.
     */
    private enum class Reader {
        PIN_READER, NO_PIN_READER, NO_READER
    }

    companion object {
        private const val TAG = "RegisterBTFragment"
        /**
         * Screen states held in currentStatus and saved under the "status" key.
         */
        private const val INITIAL = 1
        private const val CONNECTING = 2
        private const val SUCCESS = 3
        private const val FAILED = 4
        /**
         * Request code matched in onRequestPermissionsResult to recognise the location request.
         */
        private const val REQUEST_CODE_LOCATION = 528

        private const val ARG_READERS = "availableReaders"

        /**
         * The reader list is passed through the fragment arguments, so a recreated fragment has
         * it too.
         */
        fun newInstance(availableOldReaders: ArrayList<SrPagoDefinitions.Reader>): RegisterBluetoothDeviceFragment {
            val registerBluetoothDeviceFragment = RegisterBluetoothDeviceFragment()
            registerBluetoothDeviceFragment.setAvailableReaders(availableOldReaders)
            return registerBluetoothDeviceFragment
        }
    }
}
