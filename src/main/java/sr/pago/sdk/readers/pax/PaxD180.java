/*
 * Connects a PAX D180 reader through the EasyLink SDK and reports its configuration. startReader
 * resolves the stored MAC to a BluetoothDevice; if the adapter is off it enables it and the state
 * receiver later calls connectBT on STATE_ON, otherwise it calls connectBT directly. connectBT
 * connects on a background thread, registers a disconnect listener, marks the reader connected,
 * schedules a sendCancel and notifies onReaderConnecting, then getReaderInfo queries each
 * TERMINAL_TAG row in order and decodes the replies into the information table. stopReader
 * unregisters the receiver and disconnects in the background.
 */
package sr.pago.sdk.readers.pax;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.IDeviceStateChangeListener;
import com.tortebex.easylink.model.DataModel;
import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.utils.Logger;

/**
 * PAX D180 reader connected over Bluetooth through the EasyLink SDK. The Bluetooth state receiver
 * is registered on construction and by startReader, and unregistered by stopReader, so an adapter
 * switched on by startReader leads to connectBT.
 */
public class PaxD180 extends PaxReader {

    private static final String TAG = "PaxD180";

    /**
     * Set by startReader and read by connectBT; the local variable of the same name in startReader
     * shadows it until assigned here.
     */
    private BluetoothDevice device;

    private boolean isReceiverRegistered = false;

    /**
     * Rebuilt by connectBT only when a device and manager exist; otherwise the previous value,
     * null before the first build, is passed to connect.
     */
    private DeviceInfo deviceInfo;

    // Configuration tags queried from the reader, one per entry of information
    private static final byte[][] TERMINAL_TAG = {
            {0x01, 0x01},// Used to inquiry the CPU device serial number
            {0x01, 0x02},
            {0x01, 0x11},// Used to inquiry the terminal main brush icc support
            // capability
            {0x01, 0x12},// Used to inquiry the terminal main brush magcard support
            // capability
            {0x01, 0x17},// LCD screen width
            {0x01, 0x18}, {0x01, 0x19}, {0x01, 0x20}, {0x01, 0x24}, {0x01, 0x26},
            {0x01, 0x27},};

    /**
     * Static, so shared by all instances; row i holds the key and decoded value for TERMINAL_TAG
     * row i. Values persist across calls: rows not reached in a getReaderInfo pass keep their
     * earlier value, "NA" at first.
     */
    private static String[][] information = {
            {"uid", "NA"},
            {"TerminalModel", "NA"},
            {"IccCapable", "NA"},
            {"MagCapable", "NA"},
            {"ScreenSize", "NA"},
            {"AppName", "NA"},
            {"firmwareVersion", "NA"}, {"AppSOName", "NA"}, {"batteryLevel", "NA"},
            {"OSName", "NA"}, {"OSVersion", "NA"},};


    public PaxD180(Context context) {

        super(context);

        easyLinkSdkManager = EasyLinkSdkManager.getInstance(context);
        easyLinkSdkManager.setDebugMode(true);

        // Registering here lets an adapter switched on before startReader still reach connectBT.
        registerReceiver();
    }

    @Override
    public void startReader(final Context context) {

        super.startReader(context);
        Logger.logDebug(TAG, "startReader: isReaderConnected -> " + isReaderConnected);
        registerReceiver();

        if (!isReaderConnected) {

            String tmpAddress = SrPagoTP.getInstance().getReaderMAC(context);

            // "pxlNull" is treated the same as an empty address.
            if (tmpAddress.isEmpty() || tmpAddress.equals("pxlNull")) {
                if (readerListener != null)
                    readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
                return;
            }

            BluetoothAdapter btAdapter;

            // From API 18 the adapter comes from BluetoothManager; older versions use the default
            // adapter.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                assert bluetoothManager != null;
                btAdapter = bluetoothManager.getAdapter();
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }

            // getRemoteDevice throws on a malformed address, so check it first
            BluetoothDevice device = BluetoothAdapter.checkBluetoothAddress(tmpAddress)
                    ? btAdapter.getRemoteDevice(tmpAddress) : null;

            if (device == null) {
                if (readerListener != null)
                    readerListener.onError(SrPagoDefinitions.Error.INVALID_BLUETOOTH_ADDRESS);
            } else {
                this.device = device;

                // enable() is asynchronous, so this branch does not connect; the receiver's
                // STATE_ON branch calls connectBT once the adapter is on.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Logger.logDebug(TAG, "setupAdapter: adapter was disabled, enabling it");
                    BluetoothAdapter.getDefaultAdapter().enable();
                } else {
                    connectBT();
                }
            }

        } else {
            // Already connected: only the configuration is read again.
            getReaderInfo();
        }
    }

    private void connectBT() {

        Logger.logInfo(TAG, "connectBT");

        if (device != null && easyLinkSdkManager != null) {
            deviceInfo = new DeviceInfo(DeviceInfo.CommType.BLUETOOTH, device.getName(), device.getAddress());
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {

                // The -1 default makes a throwing connect fall into the failure branch, so the
                // listener gets READER_NOT_FOUND.
                int connectResponse = -1;

                try {
                    connectResponse = easyLinkSdkManager.connect(deviceInfo);

                } catch (Exception e) {
                    Logger.logError(e);
                    NewRelicReport.sendCaughtException(context, e);
                }

                // EasyLink Return 0 or 1001 if the connection was successful
                if (connectResponse != 0 && connectResponse != 1001) {

                    Logger.logWarning(TAG, "onBTError -> ret: " + connectResponse);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (readerListener != null)
                                readerListener.onError(SrPagoDefinitions.Error.READER_NOT_FOUND);

                        }
                    });
                } else {

                    Logger.logDebug(TAG, "onBTConnected");

                    // A later disconnect from the SDK goes to onBTDisconnected, which clears the
                    // connected flag.
                    easyLinkSdkManager.registerDisconnectStateListener(new IDeviceStateChangeListener() {
                        @Override
                        public void onDisconnect() {
                            Logger.logInfo(TAG, "onDisconnect()");
                            onBTDisconnected();
                        }
                    });

                    isReaderConnected = true;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // sendCancel is posted to the main looper 3500 ms after connecting, or
                            // 6000 ms below API 24.
                            int delay = 3500;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                delay = 6000;
                            }

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.logInfo(TAG, "sending cancel");
                                    easyLinkSdkManager.sendCancel();
                                }
                            }, delay);

                            if (readerListener != null)
                                readerListener.onReaderConnecting();
                        }
                    });

                    // Called from this background thread; getReaderInfo starts its own background
                    // task for the queries.
                    getReaderInfo();
                }
            }
        });
    }

    @Override
    protected void onBTDisconnected() {
        Logger.logWarning(TAG, "onBTDisconnected");
        // The flag is cleared even when no listener is set.
        isReaderConnected = false;

        if (readerListener != null)
            readerListener.onReaderDisconnected();
    }

    @Override
    public void stopReader() {
        super.stopReader();

        Logger.logWarning(TAG, "stopReader");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag is checked and then reset.
        if (isReceiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver);
            isReceiverRegistered = false;
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                // The disconnect result is only logged; the listener is not notified here.
                int result = easyLinkSdkManager.disconnect();
                Logger.logDebug(TAG, "stopReader result -> " + result);
            }
        });
    }

    @Override
    public boolean isReaderConnected() {
        // The superclass result is discarded; this class's own flag is returned.
        super.isReaderConnected();
        Logger.logWarning(TAG, "isReaderConnected");
        return isReaderConnected;
    }

    @Override
    @NonNull
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.PAX_D180;
    }

    @Override
    public void getReaderInfo() {
        super.getReaderInfo();
        Logger.logDebug(TAG, "getReaderInfo");

        runInBackground(new Runnable() {
            @Override
            public void run() {

                // Queries run in TERMINAL_TAG order; the first non-zero return stops the loop, so
                // that row and all later rows keep their previous values.
                for (int i = 0; i < TERMINAL_TAG.length; i++) {

                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    int ret = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA,
                            TERMINAL_TAG[i], byteArrayOutputStream);

                    if (ret != 0) {
                        Log.d(TAG, "getReaderInfo() failed");
                        break;
                    }

                    String value = "NA";

                    // Replies of four bytes or fewer leave the value "NA".
                    if (byteArrayOutputStream != null && byteArrayOutputStream.toByteArray().length > 4) {

                        final byte[] bytes = byteArrayOutputStream.toByteArray();

                        switch (i) {
                            case 0:
                                // serial number
                            case 1:
                                // device name
                            case 5:
                            case 9:
                            case 10:
                                // Text rows: when bytes 4 and 5 are 0x01 and 0x23 the fixed model
                                // name is stored, otherwise the text from offset 5 is decoded.
                                if (bytes.length > 5 && byteArrayOutputStream.toByteArray()[4] == 0x01
                                        && byteArrayOutputStream.toByteArray()[5] == 0x23) {

                                    value = "PAX_D180";
                                } else {
                                    value = Convert.byte2Str(byteArrayOutputStream.toByteArray(),
                                            5);

                                    Logger.logDebug(TAG, "getReaderInfo -> " + value);
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                            case 7:
                                // These rows are BCD-decoded over the whole reply, header bytes
                                // included.
                                value = Convert.bcdToStr(byteArrayOutputStream.toByteArray());

                                Logger.logDebug(TAG, "getReaderInfo " + i + " -> " + value);
                                break;
                            case 6:
                                // The reply for row 6 is only logged; the reported firmware
                                // version is a fixed string.
                                String appVersion = new String(bytes, Charset.forName("UTF-8"));
                                Logger.logDebug(TAG, "getReaderInfo (easyLink version -> " + appVersion);
                                value = "SRPAGO_PAX_D180_V1.0";
                                break;
                            case 8:
                                value = Convert.bcdToStr(byteArrayOutputStream.toByteArray());
                                // Keeps the last two characters of the BCD string, so a string
                                // ending in "85" yields "85".
                                value = value.substring(value.length() - 2);
                                break;
                        }
                    }

                    information[i][1] = value;
                }

                // Built from all rows, including ones this pass did not update, and handed to
                // handleDeviceInfo directly on the background thread.
                final Hashtable<String, String> deviceInfo = new Hashtable<>();
                for (String[] anInformation : information) {
                    deviceInfo.put(anInformation[0], anInformation[1]);
                }

                handleDeviceInfo(deviceInfo, "Bluetooth");
            }
        });
    }

    /**
     * The flag keeps the constructor and startReader from registering the receiver twice.
     */
    private void registerReceiver() {
        Logger.logDebug(TAG, "registerReceiver: isReceiverRegistered -> " + isReceiverRegistered);
        if(!isReceiverRegistered) {
            IntentFilter bluetoothStateFilter = new IntentFilter();
            bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bluetoothReceiver, bluetoothStateFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * STATE_ON calls connectBT, which completes a connection that startReader deferred by enabling
     * the adapter; other states are only logged.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            assert action != null;
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_OFF");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_ON");
                            connectBT();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: STATE_TURNING_ON");
                            break;
                        default:
                            Logger.logDebug(TAG, "ACTION_STATE_CHANGED: " + state);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
