/*
 * Drives a Newland ME30 card reader through the vendor ME30Driver over Bluetooth. startReader
 * reads the stored reader MAC, connects on a background thread and registers a close-event
 * listener, then onReturnDeviceInfo reads serial, versions and battery state into a Hashtable that
 * handleDeviceInfo receives on the UI thread. The inherited isReaderConnected flag is shared
 * state: getUIHandler and onReturnDeviceInfo set it, and the close event clears it. When the
 * reader is already connected, startReader and getReaderInfo skip the connection and report the
 * cached device's info again.
 */
package sr.pago.sdk.readers.newland;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import com.newland.me.ME30Driver;
import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;
import com.srpago.sdkentities.reader.SrPagoDefinitions;

import java.util.Hashtable;

import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.utils.Logger;

public class NewlandME30 extends NewlandReader {

    /**
     * Guards registerReceiver so the Bluetooth state receiver is registered at most once; it is
     * set back to false when registration throws.
     */
    private boolean isReceiverRegistered = false;
    private final static String TAG = "NewlandME30";

    public NewlandME30(@NonNull Context context) {
        super(context);
        // The driver is created once per instance; startReader connects through it and stores the
        // result in the inherited device field.
        deviceDriver = new ME30Driver();
    }

    @Override
    public void startReader(final Context context) {

        super.startReader(context);

        Logger.logDebug(TAG, "startReader");

        // Only an unconnected reader goes through the MAC lookup and connect; otherwise the
        // existing device reports its info again.
        if(!isReaderConnected){

            String tmpAddress = SrPagoTP.getInstance().getReaderMAC(context);

            // With no stored MAC the listener gets NO_BLUETOOTH_ADDRESS and no background work
            // starts.
            if(tmpAddress.isEmpty()){
                if (readerListener != null)
                    readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
                return;
            }

            final BlueToothV100ConnParams params = new BlueToothV100ConnParams(tmpAddress);

            // connect blocks until the reader answers, so it and the info read that follows run
            // off the UI thread.
            runInBackground(new Runnable() {

                @Override
                public void run() {

                    try {
                        device = deviceDriver.connect(context, params, new DeviceEventListener<ConnectionCloseEvent>() {
                            @Override
                            public void onEvent(ConnectionCloseEvent connectionCloseEvent, Handler handler) {
                                Logger.logWarning(TAG, "onEvent");

                                if(readerListener != null){
                                    isReaderConnected = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            readerListener.onReaderDisconnected();
                                        }
                                    });
                                }
                            }

                            @Override
                            public Handler getUIHandler() {

                                Logger.logWarning(TAG, "getUIHandler");

                                isReaderConnected = true;

                                return handler;
                            }
                        });

                    } catch (Exception e) {
                        // On a connect exception the listener receives COMMUNICATION_ERROR, and
                        // the device of an earlier connection is dropped.
                        device = null;
                        if (readerListener != null)
                            readerListener.onError(SrPagoDefinitions.Error.COMMUNICATION_ERROR);
                    }

                    // Runs on the same background thread after connect, so getDeviceInfo,
                    // getBatteryInfo and the LCD write also run off the UI thread.
                    if(device != null){
                        onReturnDeviceInfo(device.getDeviceInfo());
                    }
                }
            });

        } else {

            if(device != null){
                onReturnDeviceInfo(device.getDeviceInfo());
            }

        }
    }

    /**
     * After the superclass call, reports info only if a device exists; with none it does nothing
     * more.
     */
    public void getReaderInfo() {

        super.getReaderInfo();

        if(device != null){
            onReturnDeviceInfo(device.getDeviceInfo());
        }

    }

    private void connectBT(){

    }

    /**
     * deviceInfoData must be non-null since toString is called first. The firmware entry is a
     * fixed string; battery, charge and USB entries are added only with a device, and the enum
     * names are stored for the last two.
     */
    public void onReturnDeviceInfo(final DeviceInfo deviceInfoData) {

        Logger.logWarning(TAG, "onReturnReaderInfo: " + deviceInfoData.toString());

        final Hashtable<String, String> deviceInfo = new Hashtable<>();
        deviceInfo.put("uid", deviceInfoData.getSN());
        deviceInfo.put("appVersion", deviceInfoData.getAppVer());

        deviceInfo.put("bootVersion", deviceInfoData.getBootVersion());

        deviceInfo.put("firmwareVersion", "SRPAGO_PAX_D180_V1.0");

        if(device != null) {

            // Writes the brand text to the reader screen before the battery query.
            doSetMainScreenText("Sr. Pago");

            BatteryInfoResult batteryInfoResult = device.getBatteryInfo();
            deviceInfo.put("batteryPercentage", batteryInfoResult.getElectricBattery());
            deviceInfo.put("chargeStatus", batteryInfoResult.getChargeStatus().name());
            deviceInfo.put("usbStatus", batteryInfoResult.getUsbStatus().name());
        }

        isReaderConnected = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleDeviceInfo(deviceInfo, "Bluetooth");
            }
        });
    }

    /**
     * Writes nothing unless the device exists and reports alive; the text is sent as
     * String.getBytes() in the platform default charset.
     */
    public void doSetMainScreenText(String message){

        if(device != null && device.isAlive()) {
            LCD lcd = (LCD) device.getStandardModule(ModuleType.COMMON_LCD);
            lcd.setMainScreenText(message.getBytes());
        }
    }

    @Override
    public void stopReader() {

        super.stopReader();

    }

    @Override
    public void resetReader() {

        super.resetReader();

    }

    /**
     * Listens only for ACTION_STATE_CHANGED; if registration throws, both the receiver and
     * connection flags are cleared.
     */
    private void registerReceiver() {
        Logger.logDebug(TAG, "registerReceiver: isReceiverRegistered -> " + isReceiverRegistered);
        if(!isReceiverRegistered) {
            IntentFilter bluetoothStateFilter = new IntentFilter();
            bluetoothStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            try {
                context.registerReceiver(bluetoothReceiver, bluetoothStateFilter);
                isReceiverRegistered = true;
            } catch (Exception e) {
                Log.e(TAG, "registerReceiver: ", e);
                isReceiverRegistered = false;
                isReaderConnected = false;
            }
        }
    }

    /**
     * Only STATE_ON leads to an action, a call to connectBT; other states are logged, and an
     * intent without EXTRA_STATE yields ERROR and reaches the default branch.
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

    @Override
    @NonNull
    protected SrPagoDefinitions.Reader getReaderType() {
        return SrPagoDefinitions.Reader.NEWLAND_ME30;
    }
}
