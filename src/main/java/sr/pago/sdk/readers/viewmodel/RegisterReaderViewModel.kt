/*
 * Drives Bluetooth reader discovery and registration. startDiscovery registers a broadcast
 * receiver and turns Bluetooth off and on again. The receiver then filters found devices by name
 * and major class and publishes each new match through deviceFoundLiveData. connectReader picks
 * the SDK reader type from the chosen device's name and, after a delay, posts its address.
 * saveReaderInfo maps a reader's key-value data into a ReaderInfo for storage. setContext must run
 * first, and the receiver restarts discovery each time a scan ends, so scanning goes on until
 * stopDiscovery unregisters it.
 */
package sr.pago.sdk.readers.viewmodel

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.srpago.sdkentities.features.core.extensions.unwrap
import com.srpago.sdkentities.reader.SrPagoDefinitions
import com.srpago.sdkentities.reader.model.database.ReaderInfo
import com.srpago.sdkentities.utils.SingleLiveEvent

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Hashtable

import sr.pago.sdk.SrPagoTP
import sr.pago.sdk.features.readers.view.views.AudioReadersView
import sr.pago.sdk.readers.view.RegisterAudioSelectDeviceFragment

class RegisterReaderViewModel : ViewModel() {
    /**
     * Posted from the receiver: true when a scan starts and false when it ends.
     */
    val discoveryActiveLiveData = MutableLiveData<Boolean>()
    /**
     * Gets each newly accepted device once. It is set with value, which needs the main thread; a
     * receiver registered without a handler is called on that thread.
     */
    val deviceFoundLiveData = MutableLiveData<BluetoothDevice>()
    /**
     * Carries the chosen device's address after connectReader. It carries an empty string when the
     * device has no name or no address.
     */
    val deviceRegisterLiveData = SingleLiveEvent<String>()
    /**
     * Held weakly so this view model does not keep the view from being collected.
     */
    private var audioReadersView: WeakReference<AudioReadersView>? = null
    private val registerAudioLiveData =
        MutableLiveData<RegisterAudioSelectDeviceFragment.AudioReaders>()

    /**
     * Devices accepted so far. Nothing here clears it, so a reader seen in one scan is not
     * reported again in later scans.
     */
    private val devices = ArrayList<BluetoothDevice>()
    /**
     * Whether bluetoothReceiver is currently registered with context.
     */
    private var isRegistered: Boolean = false
    private var device: BluetoothDevice? = null
    /**
     * Captured in setContext. The receiver dereferences it with !!, so setContext must run before
     * discovery events arrive.
     */
    private var adapter: BluetoothAdapter? = null
    /**
     * Reading it before setContext throws. stopDiscovery catches that and only logs it.
     */
    private lateinit var context: Context

    /**
     * Exposes registerAudioLiveData under another name; both refer to the same object.
     */
    val audioSelectionLiveData: MutableLiveData<RegisterAudioSelectDeviceFragment.AudioReaders>
        get() = registerAudioLiveData

    /**
     * Resets isRegistered, so a following startDiscovery registers the receiver with this new
     * context.
     */
    fun setContext(context: Context) {
        this.context = context
        this.isRegistered = false
        this.adapter = BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Only ACTION_FOUND changes the device list. STATE_ON and DISCOVERY_FINISHED each start a new
     * scan.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    Log.d(TAG, "ACTION_FOUND")
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    device?.let {
                        // A device without a Bluetooth class is treated as MISC. It can then pass
                        // only the name-only D180 and C-ME30S checks below.
                        val btClass = device.bluetoothClass?.majorDeviceClass ?: BluetoothClass.Device.Major.MISC
                        Log.d(TAG, "${device.name} -> BT Class: $btClass")
                        // MPOS and CHB are matched case-sensitively and also need a major class of
                        // AUDIO_VIDEO or PHONE. D180 and C-ME30S are matched on the upper-cased
                        // name in any class. Example: a device named "d180-x" passes, while "mpos"
                        // does not. The empty branches fall through to the duplicate check.
                        if (device.name != null && device.name.contains("MPOS") && btClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
                            //Add valid device
                        } else if (device.name != null && device.name.contains("CHB") && btClass == BluetoothClass.Device.Major.PHONE) {

                        } else if (device.name != null && device.name.uppercase()
                                .contains("D180")
                        ) {

                        } else if (device.name != null && device.name.uppercase()
                                .contains("C-ME30S")
                        ) {

                        } else {
                            // Any other device, including one with no name, leaves onReceive here
                            // because let is inline.
                            return
                        }

                        // Duplicates are matched by name and major class, not by address, so two
                        // readers with the same name and class show up once. A stored device with
                        // no class counts as class 0x0000 here too.
                        var isAlreadyAdded = false
                        for (oldDevice in devices) {
                            if (oldDevice.name == device.name &&
                                (oldDevice.bluetoothClass?.majorDeviceClass ?: BluetoothClass.Device.Major.MISC) == btClass
                            ) {
                                isAlreadyAdded = true
                                break
                            }
                        }
                        if (!isAlreadyAdded) {
                            devices.add(device)
                            deviceFoundLiveData.value = device
                        }
                    }
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra reads as BluetoothAdapter.ERROR and falls to the else
                    // branch.
                    when (intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )) {
                        BluetoothAdapter.STATE_OFF -> {
                            Log.d(TAG, "ACTION_STATE_CHANGED: STATE_OFF")
                        }
                        BluetoothAdapter.STATE_TURNING_ON -> {
                            Log.d(TAG, "ACTION_STATE_CHANGED: STATE_TURNING_ON")
                        }
                        BluetoothAdapter.STATE_ON -> {
                            Log.d(TAG, "ACTION_STATE_CHANGED: STATE_ON")
                            // Runs when Bluetooth comes back on after setupAdapter's power cycle.
                            // It starts a scan alongside the delayed startDiscovery call there.
                            adapter!!.startDiscovery()
                        }
                        BluetoothAdapter.STATE_TURNING_OFF -> {
                            Log.d(TAG, "ACTION_STATE_CHANGED: STATE_OFF")
                        }
                        else -> {
                            Log.d(TAG, "ACTION_STATE_CHANGED: " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Log.d(TAG, "ACTION_DISCOVERY_STARTED")
                    discoveryActiveLiveData.postValue(true)
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d(TAG, "ACTION_DISCOVERY_FINISHED")
                    discoveryActiveLiveData.postValue(false)
                    // Starting a new scan on each finish keeps discovery running until
                    // stopDiscovery cancels it and unregisters this receiver.
                    adapter!!.startDiscovery()
                }
            }
        }
    }

    /**
     * isRegistered stops a second registration. setContext and stopDiscovery clear it, so a later
     * startDiscovery registers the receiver again.
     */
    private fun registerReceiver() {
        Log.d(TAG, "registerReceiver: isRegistered -> $isRegistered")
        if (!isRegistered) {
            val filterBluetoothScanDevices = IntentFilter()
            filterBluetoothScanDevices.addAction(BluetoothDevice.ACTION_FOUND)
            filterBluetoothScanDevices.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            filterBluetoothScanDevices.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            filterBluetoothScanDevices.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            // Registered without a handler, so onReceive runs on the main thread.
            context.registerReceiver(bluetoothReceiver, filterBluetoothScanDevices)
            isRegistered = true
        }
    }

    /**
     * Cancels any running scan and turns Bluetooth off, then after 1500 ms turns it on and starts
     * a scan. It does nothing when setContext found no adapter.
     */
    private fun setupAdapter() {
        Log.d(TAG, "setupAdapter")
        if (adapter != null) {
            if (adapter!!.isDiscovering) {
                Log.d(TAG, "setupAdapter: adapter was discovering")
                adapter!!.cancelDiscovery()
            }
            // If Bluetooth was already off, only the delayed enable runs. The STATE_ON broadcast
            // that follows then also starts a scan.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled) {
                Log.d(TAG, "setupAdapter: adapter was enabled, disabling it")
                BluetoothAdapter.getDefaultAdapter().disable()
            }
            // Handler() binds to the calling thread's Looper, so startDiscovery must be called
            // from a thread that has one, such as the main thread.
            val handler = Handler()
            // Turn Bluetooth back on after the delay and start scanning
            handler.postDelayed({
                Log.d(TAG, "setupAdapterRunnable: code: 2")
                BluetoothAdapter.getDefaultAdapter().enable()
                BluetoothAdapter.getDefaultAdapter().startDiscovery()
            }, 1500)
        }
    }

    /**
     * Registers the receiver before the power cycle, so the STATE_ON and DISCOVERY_STARTED
     * broadcasts that follow are caught.
     */
    fun startDiscovery() {
        Log.d(TAG, "startDiscovery")
        registerReceiver()
        setupAdapter()
    }

    /**
     * Any exception is logged and swallowed, for example from unregistering a receiver that is not
     * registered. In that case isRegistered is left unchanged.
     */
    fun stopDiscovery() {
        Log.d(TAG, "stopDiscovery")
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null && adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            context.unregisterReceiver(bluetoothReceiver)
            isRegistered = false
        } catch (ex: Exception) {
            Log.e(TAG, "stopDiscovery: ", ex)
        }
    }

    /**
     * A null or empty name posts an empty string at once. Otherwise the result is posted 1500 ms
     * later on the caller's Looper.
     */
    fun connectReader(bluetoothDevice: BluetoothDevice) {
        if (bluetoothDevice.name == null || bluetoothDevice.name.isEmpty()) {
            deviceRegisterLiveData.postValue("")
            return
        }

        Log.d(TAG, "connectReader() with: device = [" + bluetoothDevice.name + ']')
        this.device = bluetoothDevice
        val handler = Handler()
        // Uses the receiver's name checks without the class checks. A name matching none leaves
        // the reader type unprepared but still posts the address.
        handler.postDelayed(Runnable {
            if(bluetoothDevice.name.contains("MPOS")){
                SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER)
            }
            else if(bluetoothDevice.name.contains("CHB")){
                SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER)
            }
            else if(bluetoothDevice.name.uppercase().contains("D180")){
                SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.PAX_D180)
            } else if (bluetoothDevice.name.uppercase().contains("C-ME30S")) {
                SrPagoTP.getInstance().prepareReaderType(SrPagoDefinitions.Reader.NEWLAND_ME30)
            }

            if (bluetoothDevice.address != null) {
                deviceRegisterLiveData.postValue(bluetoothDevice.address)
            } else {
                deviceRegisterLiveData.postValue("")
            }
        }, 1500)
    }

    /**
     * Chooses the battery key and type from TerminalModel or from brand and type. The PAX_D180
     * match is case-sensitive, while brand and type ignore case. Example: brand "qpos" with type
     * "Audio" gives QPOS_AUDIO_READER, with battery read from batteryPercentage. Data matching no
     * branch saves a ReaderInfo with only extras set.
     */
    fun saveReaderInfo(readerData: Hashtable<String, String>){
        val readerInfo = ReaderInfo()
        if (readerData.containsKey("TerminalModel") && readerData["TerminalModel"].equals("PAX_D180")) {
            readerInfo.apply {
                // Each template turns a missing key into the text "null" rather than leaving the
                // field unset.
                battery = "${readerData["batteryLevel"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                // The PAX branch stores the model string itself as type, while the other branches
                // store a reader enum name.
                type = "${readerData["TerminalModel"]}"
            }
        } else if (readerData.containsKey("brand") && readerData["brand"].equals("Bbpos", true) &&
            readerData.containsKey("type") && readerData["type"].equals("bluetooth", true)) {
            readerInfo.apply {
                battery = "${readerData["batteryPercentage"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                type = SrPagoDefinitions.Reader.BBPOS_BLUETOOTH_READER.name
            }
        } else if (readerData.containsKey("brand") && readerData["brand"].equals("Bbpos", true) &&
            readerData.containsKey("type") && readerData["type"].equals("audio", true)) {
            readerInfo.apply {
                battery = "${readerData["batteryPercentage"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                type = SrPagoDefinitions.Reader.BBPOS_AUDIO_READER.name
            }
        } else if (readerData.containsKey("brand") && readerData["brand"].equals("QPOS", true) &&
            readerData.containsKey("type") && readerData["type"].equals("bluetooth", true)) {
            readerInfo.apply {
                battery = "${readerData["batteryPercentage"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                type = SrPagoDefinitions.Reader.QPOS_BLUETOOTH_READER.name
            }
        } else if (readerData.containsKey("brand") && readerData["brand"].equals("QPOS", true) &&
            readerData.containsKey("type") && readerData["type"].equals("audio", true)) {
            readerInfo.apply {
                battery = "${readerData["batteryPercentage"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                type = SrPagoDefinitions.Reader.QPOS_AUDIO_READER.name
            }
        } else if (readerData.containsKey("brand") && readerData["brand"].equals("Newland", true) &&
            readerData.containsKey("type") && readerData["type"].equals("bluetooth", true)) {
            readerInfo.apply {
                battery = "${readerData["batteryPercentage"]}"
                uid = "${readerData["uid"]}"
                firmware = "${readerData["firmwareVersion"]}"
                type = SrPagoDefinitions.Reader.NEWLAND_ME30.name
            }
        }
        // Hashtable.toString gives "{k1=v1, k2=v2}", and the replace marks empty values. Example:
        // "{uid=, brand=QPOS}" becomes "{uid=NO_DATA, brand=QPOS}". An empty value in the last
        // position is followed by "}" instead of ", " and stays empty.
        readerInfo.extras = readerData.toString().replace("=, ","=NO_DATA, ")
        // Uses the context from setContext, so that call must come first.
        SrPagoTP.getInstance().saveReaderInfo(context, readerInfo)
    }

    /**
     * Must be called before evaluateReadersToShow so that method has a view to reach.
     */
    fun initViewModel(audioReaderView: AudioReadersView) {

        audioReadersView = WeakReference(audioReaderView)
    }

    /**
     * Shows or hides each audio reader option by whether its type is in availableReaders. Example:
     * a list holding only QPOS_AUDIO_READER shows the QPOS option and hides the BBPOS one.
     */
    fun evaluateReadersToShow(availableReaders: ArrayList<SrPagoDefinitions.Reader>) {

        if (!availableReaders.contains(SrPagoDefinitions.Reader.QPOS_AUDIO_READER))
            unwrap(audioReadersView) { it.onHideQPosReader() }
        else unwrap(audioReadersView) { it.onShowQPosReader() }

        if (!availableReaders.contains(SrPagoDefinitions.Reader.BBPOS_AUDIO_READER))
            unwrap(audioReadersView) { it.onHideBBPosReader() }
        else unwrap(audioReadersView) { it.onShowBBPosReader() }
    }

    companion object {
        private const val TAG = "BluetoothInteractor"
    }
}
