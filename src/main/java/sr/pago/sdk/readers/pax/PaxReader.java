/*
 * Runs card payments and firmware updates on a card terminal through the static
 * easyLinkSdkManager. startTransaction hands processTransaction to a background pool, which sends
 * the amount, date and time to the reader, starts the reader's transaction, reads the card type
 * and then either reads magnetic tracks (handleMSR) or chip data (handleICC). Screen updates are
 * posted to a Handler through runOnUiThread, and a report listener turns the reader's JSON status
 * reports into prompts. Two latches are recreated for each transaction: setServerTime releases the
 * one preparePayment waits on, and setOnlineProcessResult releases the one the card handlers wait
 * on. prepareTransaction must run before startTransaction, because it creates the TransDataTag
 * every SDK call here uses.
 */
package sr.pago.sdk.readers.pax;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.tortebex.easylink.api.EasyLinkSdkManager;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import sr.pago.sdk.R;
import sr.pago.sdk.fragments.payment.AnimationType;
import sr.pago.sdk.fragments.payment.CardAnimationFragment;
import sr.pago.sdk.fragments.payment.LoadingFragment;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.dto.Reader;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.readers.pax.Utils.PaxReaderStatus;
import sr.pago.sdk.readers.pax.Utils.TransDataTag;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TlvUtilities;

public abstract class PaxReader extends BaseReader {

    private static final String TAG = "PaxReader";

    /**
     * Static, so one manager is shared by every instance. Nothing in this class assigns it, and
     * every SDK call below dereferences it directly, so it must hold a manager before any cancel,
     * update, energy-mode or payment call.
     */
    protected static EasyLinkSdkManager easyLinkSdkManager;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the reader.
     * runOnUiThread only reaches the main thread if the reader is constructed there, and
     * construction fails on a thread without a Looper.
     */
    private Handler handler = new Handler();
    private ExecutorService backgroundExecutor;

    /**
     * Created anew in each processTransaction with a count of one. handleICC and the non-AMEX
     * swipe path in handleMSR wait on it, and setOnlineProcessResult releases it.
     */
    protected CountDownLatch countDownLatch;
    /**
     * Created with countDownLatch in processTransaction. preparePayment blocks on it until
     * setServerTime counts it down.
     */
    protected CountDownLatch serverTimeCountDown;

    /**
     * Only prepareTransaction assigns this, so preparePayment, processTransaction and both card
     * handlers fail with a NullPointerException if a transaction starts before prepareTransaction
     * has run.
     */
    private TransDataTag transDataTag;
    /**
     * Needs at least twelve characters: preparePayment takes the first six as the date and the
     * next six as the time.
     */
    private String serverTime;
    /**
     * Set only when sendCancel succeeds, and cleared by prepareTransaction and updateReader. It is
     * read in two places: the download listener uses it to stop a firmware transfer, and the
     * card-type "none" branch uses it to report a cancellation instead of "no card detected".
     */
    private boolean isCanceled = false;
    /**
     * Written by setOnlineProcessResult before the latch is released, so handleICC sees the value
     * once its await returns.
     */
    private boolean approved;
    /**
     * The online response whose authorization code, EMV response and issuer scripts handleICC
     * writes back to the chip. It is reset to null for each new transaction.
     */
    private SrPagoTransaction transaction;
    private SrPagoTransaction onlineResult;
    private UpdateReaderListener listener;
    /**
     * Holds the status of the most recent setData call in preparePayment, which is also what
     * preparePayment returns.
     */
    private int result;

    PaxReader(Context context) {
        super(context);

        // A fixed pool of ten threads. Blocking on a latch inside processTransaction ties up one
        // thread per transaction, and the pool size caps how many can wait at once.
        backgroundExecutor = Executors.newFixedThreadPool(10,
                new ThreadFactory() {
                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        // The factory runs only when the pool creates a thread, so this warning
                        // appears at most ten times per reader.
                        Logger.logWarning(TAG, "newThread");
                        Thread t = new Thread(r, "Background executor service");
                        t.setPriority(Thread.MIN_PRIORITY);
                        // Daemon threads do not keep the process alive, so a worker still blocked
                        // on a latch cannot hold the app open.
                        t.setDaemon(true);
                        return t;
                    }
                }
        );
    }

    @Override
    protected void handleDeviceInfo(Hashtable<String, String> deviceInfoData, String type) {
        String brand = "";
        // type and brand go into the map before the base handler runs, so both the base class and
        // the listener callback below see them in the same Hashtable instance.
        deviceInfoData.put("type", type);
        deviceInfoData.put("brand", brand);

        super.handleDeviceInfo(deviceInfoData, type);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check runs when the posted task executes, not when it is posted, so a
                // listener cleared in between is skipped.
                if (readerListener != null) {
                    readerListener.onReturnReaderInfo(deviceInfoData);
                }
            }
        });

        String batteryLevel = deviceInfoData.get("batteryLevel");
        String finalBatteryLevel;
        // The reported level is scaled by 25 for metrics, e.g. "3" becomes "75". A missing key
        // (null makes equalsIgnoreCase throw) or a non-numeric value (parseInt throws) both end in
        // the catch and report "0".
        try {
            if (!batteryLevel.equalsIgnoreCase("")) {
                int batteryPercentage = Integer.parseInt(batteryLevel);
                batteryPercentage = batteryPercentage * 25;
                finalBatteryLevel = String.valueOf(batteryPercentage);
            } else {
                finalBatteryLevel = "0";
            }

        } catch (Exception ex) {
            Logger.logError(ex);
            finalBatteryLevel = "0";
        }

        String OSName, OSVersion, AppSOName, AppName, uid, firmwareVersion,
                IccCapable, screenSize, MagCapable, terminalModel;

        // Each value is read by its exact key; an absent key leaves null in the matching Reader
        // field.
        OSVersion = deviceInfoData.get("OSVersion");
        AppSOName = deviceInfoData.get("AppSOName");
        AppName = deviceInfoData.get("AppName");
        screenSize = deviceInfoData.get("ScreenSize");
        OSName = deviceInfoData.get("OSName");
        uid = deviceInfoData.get("uid");
        firmwareVersion = deviceInfoData.get("firmwareVersion");
        IccCapable = deviceInfoData.get("IccCapable");
        MagCapable = deviceInfoData.get("MagCapable");
        terminalModel = deviceInfoData.get("TerminalModel");

        // A new Reader replaces the previous one on every device-info report, so fields from an
        // earlier report are not carried over.
        readerInfo = new Reader();
        readerInfo.setOsVersion(OSVersion);
        readerInfo.setAppSoName(AppSOName);
        readerInfo.setAppName(AppName);
        readerInfo.setScreenSize(screenSize);
        readerInfo.setOsName(OSName);
        readerInfo.setBrand(brand);
        // The Reader keeps the raw reported level; only the metrics call receives the scaled
        // percentage.
        readerInfo.setBatteryLevel(batteryLevel);
        readerInfo.setUid(uid);
        readerInfo.setFirmwareVersion(firmwareVersion);
        readerInfo.setIccCapable(IccCapable);
        readerInfo.setType(type);
        readerInfo.setMagCapable(MagCapable);
        readerInfo.setTerminalModel(terminalModel);

        // uid is passed in the serialNumber position of setPaxMetrics.
        setPaxMetrics(finalBatteryLevel, uid, firmwareVersion, OSVersion, AppSOName);

    }

    /**
     * Logs the values, then forwards them to NewRelicReport with the reader type name. The serial
     * number is sent but left out of the debug line.
     */
    private void setPaxMetrics(String batteryLevel, String serialNumber, String firmwareVersion,
                               String osVersion, String appSoName) {
        Logger.logDebug(TAG, "setPaxMetrics() called with: batteryLevel = [" + batteryLevel + "], firmwareVersion = ["
                + firmwareVersion + "], osVersion = [" + osVersion + "], appSoName = [" + appSoName + "]");
        NewRelicReport.setPaxMetrics(serialNumber, batteryLevel, firmwareVersion, osVersion, appSoName,
                getReaderType().name());
    }

    /**
     * Does nothing here; subclasses can override it.
     */
    protected void onBTDisconnected() {
    }

    /**
     * Resets the per-transaction flags and allocates the TransDataTag that later SDK calls read
     * tags from. Skipping this leaves transDataTag null or carries the previous transaction's
     * state over.
     */
    @Override
    public void prepareTransaction() {
        super.prepareTransaction();
        reverseOperation = false;
        pinTransaction = false;
        transaction = null;
        transDataTag = new TransDataTag();
        isCanceled = false;
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
        // Only a zero return counts as success. Any other value leaves isCanceled and isReading
        // untouched and is not logged.
        int iResult = easyLinkSdkManager.sendCancel();
        if (iResult == 0) {
            isCanceled = true;
            isReading = false;
            Logger.logInfo(TAG, "cancelTransaction() Result -> " + iResult);
        }
    }

    @Override
    public void updateReader(String fileName, String filePath, UpdateReaderListener listener) {
        super.updateReader(fileName, filePath, listener);
        this.listener = listener;
        isCanceled = false;
        int ret = easyLinkSdkManager.fileDownLoad(filePath, new MyFileDownloadListener());
        Log.d(TAG, "fileDownLoad = " + ret + ", fileName = " + fileName + ", filePath = " + filePath);
        if (ret == 0) {
            listener.onUpdateSuccess();
        } else {
            listener.onUpdateFailure();
        }
    }

    private class MyFileDownloadListener implements FileDownloadListener {
        @Override
        public void onDownloadProgress(int offset, int length) {
            // Integer division truncates, e.g. offset 700 of length 2048 gives 70000 / 2048 = 34.
            final int percentage = offset * 100 / length;
            Logger.logInfo(TAG, "onDownloadProgress -> " + offset + " from " + length + " - " + percentage + "%");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onUpdateProgress(percentage);
                }
            });
        }

        @Override
        public boolean cancelDownload() {
            return isCanceled;
        }
    }

    @Override
    public void startTransaction(double amount, double tip, final String reference, final String affiliation,
                                 PaymentListener listener, String paymentToken) {
        super.startTransaction(amount, tip, reference, affiliation, listener, paymentToken);
        // The rest runs on the background pool because processTransaction blocks on two latches
        // and must not hold the caller's thread.
        cancelOperation = false;
        this.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    processTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only the top stack frame is examined, so only exceptions thrown directly
                    // inside handleMSR become CARD_NOT_SUPPORTED. For example, a track 2 with no
                    // '=' fails at track2Split[1] inside handleMSR itself. An exception raised
                    // inside a library call such as substring has that library method on top and
                    // maps to UNKNOWN.
                    if (e.getStackTrace()[0].getMethodName().contains("handleMSR")) {
                        PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_NOT_SUPPORTED, "Error al leer la tarjeta");
                    } else {
                        PaxReader.this.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, "Ocurrió un error al procesar el pago");
                    }
                }
            }
        });
    }

    /**
     * Sends the amount, then the transaction type, currency, date and time, and runs the one-time
     * reader configuration. It blocks on serverTimeCountDown in the middle, so it must run after
     * processTransaction has created that latch.
     */
    private int preparePayment() throws InterruptedException {
        Logger.logInfo(TAG, "preparePayment");

        long desde = SystemClock.elapsedRealtime();

        // additionalData may be null, and the key check guards the toString call; without it, a
        // missing map takes the else branch.
        if (super.additionalData != null && super.additionalData.containsKey("currency_code")) {
            String currency_code = super.additionalData.get("currency_code").toString();

            switch (currency_code) {
                case "840":
                    super.currencyChars = "";
                    break;

                case "484":
                    super.currencyChars = "";
                    break;

                default:
                    super.currencyChars = "";
                    break;
            }

        } else {
            super.currencyChars = "";
        }

        // getFinalAmount returns text. If it is not a number, NumberFormatException propagates to
        // startTransaction's catch and becomes an UNKNOWN error.
        double finalAmount = Double.parseDouble(getFinalAmount(true));

        setPaymentMetrics(finalAmount, super.amount, super.tip, super.reference, super.currencyChars);

        ArrayList<TLVDataObject> list = new ArrayList<>();
        ByteArrayOutputStream getParamDataTags = new ByteArrayOutputStream();
        byte[] btImport = new byte[6];
        String amountDigits = String.format(Locale.US, "", finalAmount);
        amountDigits = amountDigits.replace(".", "");
        addToStackTrace("preparePayment() -> setAmount fAmount -> " + amountDigits);

        // The BCD bytes are copied right-aligned into the six-byte buffer, so a three-byte value
        // occupies indexes 3 to 5 and indexes 0 to 2 stay zero. More than six bytes makes the
        // start offset negative, and arraycopy throws IndexOutOfBoundsException.
        byte[] bcdBytes = Convert.strToBcd(amountDigits);
        System.arraycopy(bcdBytes, 0, btImport, 6 - bcdBytes.length, bcdBytes.length);

        list.add(new TLVDataObject(transDataTag.getAmountTag(), btImport));
        addToStackTrace("preparePayment() -> setAmount amount byte[] -> " + Arrays.toString(btImport));

        // The amount is sent on its own first. Its status is only logged, because result is
        // overwritten by the second setData below.
        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list,
                getParamDataTags);
        addToStackTrace("preparePayment() -> setAmount result -> " + result);

        // The list is reused for the second batch. The exponent 0x02 marks the amount as having
        // two implied decimal places.
        list.clear();
        list.add(new TLVDataObject(transDataTag.getTransTypeTag(), new byte[]{(byte) 0x00}));
        list.add(new TLVDataObject(transDataTag.getCurrencyCodeTag(), new byte[]{}));
        list.add(new TLVDataObject(transDataTag.getCurrencyExponentTag(), new byte[]{(byte) 0x02}));

        // requesting server time and waiting for response (async operation).
        requestServerTime("");
        // There is no timeout here: the worker thread stays blocked until setServerTime is called
        // for this transaction's latch.
        serverTimeCountDown.await();

        // Each six-digit half becomes three BCD bytes. A server time shorter than twelve
        // characters throws StringIndexOutOfBoundsException, which surfaces as an UNKNOWN error.
        list.add(new TLVDataObject(transDataTag.getTransDateTag(), Convert.strToBcd(serverTime.substring(0, 6))));
        list.add(new TLVDataObject(transDataTag.getTransTimeTag(), Convert.strToBcd(serverTime.substring(6, 12))));

        result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, list,
                getParamDataTags);
        addToStackTrace("preparePayment() -> setTransactionData result -> " + result);
        Logger.logDebug(TAG, "trans data result = " + result);

        // The guard is an app-wide preference rather than per device, so after one run the
        // configuration blocks are not sent again, even to another reader.
        if (!Global.getBooleanPreference(context, "key_pax_configured")) {
            Logger.logWarning(TAG, "Reader isn't configured, configuring.");
            // Setting default configuration data.
            ByteArrayOutputStream configDataTags = new ByteArrayOutputStream();
            int configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "Report result = " + configResult);

            configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "No pin for MSR result = " + configResult);

            configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "normal mode result = " + configResult);

            configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "0202 & 0203 result = " + configResult);

            configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "0205 & 0206 result = " + configResult);

            configResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{}, configDataTags);
            Logger.logDebug(TAG, "Cancel fallback result = " + configResult);

            // The flag is set whatever the six setData calls returned; their results are only
            // logged.
            Global.setBooleanPreference(context, "key_pax_configured", true);
        }

        long hasta = SystemClock.elapsedRealtime();
        long elapsed = hasta - desde;
        double seconds = elapsed / 1000.0;
        Logger.logDebug(TAG, "preparePayment() took -> " + seconds);

        // Only the second TRANSACTION_DATA setData decides success. processTransaction aborts on
        // any nonzero value.
        return result;
    }

    @Override
    public void setServerTime(String serverTime) {
        super.setServerTime(serverTime);
        // The time is stored before the latch is released, so preparePayment reads it only after
        // the value is in place. Before the first processTransaction the latch field is still
        // null.
        this.serverTime = serverTime;
        serverTimeCountDown.countDown();
    }

    @Override
    public void setEnergyMode(SrPagoDefinitions.EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode() with: energyMode = [" + energyMode + "]");
        super.setEnergyMode(energyMode);

        ByteArrayOutputStream getParamDataTags = new ByteArrayOutputStream();
        int iResult = 0;

        // Each of the two modes sends its own configuration block. Any other mode leaves iResult
        // at 0, and a null mode makes the enum switch throw NullPointerException.
        switch (energyMode) {
            case ENERGY_SAVER:
                iResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{},
                        getParamDataTags);
                break;

            case CONTINUOUS_ENERGY:
                iResult = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, new byte[]{},
                        getParamDataTags);
                break;
        }

        Logger.logDebug(TAG, "setEnergyMode() result -> " + iResult);
    }

    private void processTransaction() throws InterruptedException {
        Logger.logDebug(TAG, "processTransaction() called");
        addToStackTrace("processTransaction");

        // Fresh latches per run mean a count-down left over from an earlier transaction cannot
        // release this one.
        countDownLatch = new CountDownLatch(1);
        serverTimeCountDown = new CountDownLatch(1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING,
                        CardAnimationFragment.newInstance(AnimationType.INSERTION));
            }
        });

        final int ret = preparePayment();

        addToStackTrace("preparePayment() -> " + ret);
        // On failure, the error is reported with the numeric code as its metric, and the method
        // returns before the report listener is registered or the reader's transaction is started.
        if (ret != 0) {
            addToStackTrace("preparePayment() failed");
            sendErrorMetrics("" + ret, context.getString(R.string.unknown_error));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                }
            });
            return;
        }

        // Status reports arrive here while the reader works. Each report is JSON parsed into
        // PaxReaderStatus, and the listener replies with an empty byte array whatever the report
        // contains.
        easyLinkSdkManager.registerReportListener(new IReportListener() {
            @Override
            public byte[] onReport(byte[] bytes) {

                if (bytes != null) {
                    // Decoded with the platform default charset.
                    String reportedData = new String(bytes);
                    Logger.logDebug(TAG, "IReportListener.onReport() called with: reportedData = [" + reportedData + "]");

                    Gson gson = new Gson();
                    // Malformed JSON makes Gson throw out of onReport.
                    PaxReaderStatus paxReaderStatus = gson.fromJson(reportedData, PaxReaderStatus.class);

                    String prompts = paxReaderStatus.getPrompts();
                    addToStackTrace("onReport: prompts = " + prompts);

                    if (paxReaderStatus.getCurrentStatus() != null) {
                        String currentStatus = paxReaderStatus.getCurrentStatus();
                        Logger.logDebug(TAG, "currentStatus = [" + currentStatus + "]");
                        addToStackTrace("currentStatus: " + currentStatus);

                        // Only three statuses have effects. searchMode shows the insertion
                        // animation again, readCardStatus drives the reading screens, and enterPin
                        // drives the PIN prompts; anything else is ignored.
                        switch (currentStatus) {
                            case "searchMode":
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING,
                                                CardAnimationFragment.newInstance(AnimationType.INSERTION));
                                    }
                                });
                                break;

                            case "readCardStatus":
                                if (paxReaderStatus.getJsonData().getStatus() != null) {
                                    String cardStatus = paxReaderStatus.getJsonData().getStatus();
                                    Logger.logDebug(TAG, "cardStatus = [" + cardStatus + "]");
                                    addToStackTrace("cardStatus: " + cardStatus);

                                    // Codes 3, 4 and 9 mark the start of a read, 8 asks for the
                                    // card to be removed, and other codes are ignored.
                                    switch (cardStatus) {
                                        case "3":
                                        case "4":
                                        case "9":
                                            // The payment start time is recorded on the report
                                            // thread right away, not in the posted task.
                                            setPaymentStartTime();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // If a LoadingFragment is already on screen its
                                                    // texts are updated in place; otherwise a new one is
                                                    // handed to paymentListener. The same pattern
                                                    // repeats in every loading update below, so a second
                                                    // screen is not stacked on the first.
                                                    if (LoadingFragment.Companion.isShowing()) {
                                                        LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                                    } else {
                                                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                                    }
                                                }
                                            });
                                            break;

                                        case "8":
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This goes through the reader's own onUpdateMessage
                                                    // rather than paymentListener directly.
                                                    onUpdateMessage(SrPagoDefinitions.Status.ON_REMOVE_CARD,
                                                            CardAnimationFragment.newInstance(AnimationType.REMOVE));
                                                }
                                            });
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;

                            case "enterPin":
                                String pinStatus = paxReaderStatus.getJsonData().getPinStatus();
                                Logger.logDebug(TAG, "pinStatus = [" + pinStatus + "]");
                                addToStackTrace("pinStatus: " + pinStatus);

                                // INIT and INPUT both record the request time and set
                                // pinTransaction. handleICC later reads that flag to record the
                                // auth time. RETRY only updates the prompt.
                                switch (pinStatus) {
                                    case "INIT":
                                    case "INPUT":
                                        setCIVRequestTime();
                                        pinTransaction = true;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY,
                                                        CardAnimationFragment.newInstance(AnimationType.PIN_REQUEST));
                                            }
                                        });
                                        break;
                                    case "RETRY":
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_RETRY, null);
                                            }
                                        });
                                        break;
                                    default:
                                        break;
                                }

                                break;
                            default:
                                break;
                        }
                    }
                }
                return new byte[0];
            }
        });

        // The start call's return value is not checked. The card-type query that follows decides
        // whether the read went ahead.
        easyLinkSdkManager.startTransaction();
        ByteArrayOutputStream getCardTypeTags = new ByteArrayOutputStream();
        int result = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getCardTypeTag(),
                getCardTypeTags);
        Logger.logDebug(TAG, "CardType -> " + result + " - " + Arrays.toString(getCardTypeTags.toByteArray()));
        addToStackTrace("CardType: " + result);

        // A failed card-type query is reported as a decline and ends the transaction before any
        // card handling.
        if (result != 0) {
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                }
            });
            return;
        } else {
            // The last byte written to the output stream selects the path: 0 no card, 1 swipe, 2
            // fallback swipe, 3 chip, 4 contactless, anything else 4002. An empty stream makes the
            // index -1 and throws, which startTransaction reports as UNKNOWN.
            switch (getCardTypeTags.toByteArray()[getCardTypeTags.size() - 1]) {
                case 0:
                    Logger.logDebug(TAG, "CardType -> NONE");
                    addToStackTrace("CardType: NONE");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // isCanceled is read when the posted task runs, so a cancel that
                            // succeeded before then is reported as TRANSACTION_CANCELED with an
                            // empty message.
                            if (PaxReader.this.isCanceled) {
                                sendErrorMetrics(SrPagoDefinitions.Error.TRANSACTION_CANCELED.name(), "TRANSACTION_CANCELED");
                                PaxReader.this.onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, "");
                            } else {
                                sendErrorMetrics(SrPagoDefinitions.Error.NO_CARD_DETECTED.name(), context.getString(R.string.no_card_detected));
                                PaxReader.this.onPaymentError(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
                            }
                        }
                    });
                    return;
                case 1:
                    Logger.logDebug(TAG, "CardType -> MSR");
                    addToStackTrace("CardType: MSR");
                    // When swipes are not allowed, result keeps the 0 from the card-type query.
                    // The generic error mapping below is then skipped, and only MSR_NOT_ALLOWED is
                    // reported.
                    if (isBandCardAllowed) {
                        isReading = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (LoadingFragment.Companion.isShowing()) {
                                        LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                    } else {
                                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                    }
                                } catch (Exception ex) {
                                    Logger.logError(ex);
                                }
                            }
                        });
                        operation.getCard().setMethod(Card.CardMethod.SWIPE);
                        result = handleMSR();
                    } else {
                        isReading = false;
                        sendErrorMetrics(SrPagoDefinitions.Error.MSR_NOT_ALLOWED.name(), context.getString(R.string.msr_not_allowed));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaxReader.this.onPaymentError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, context.getString(R.string.msr_not_allowed));
                            }
                        });
                    }
                    break;
                // Fallback swipe is handled the same way as case 1, including the
                // isBandCardAllowed gate.
                case 2:
                    Logger.logDebug(TAG, "CardType -> Fallback swipe");
                    addToStackTrace("CardType: Fallback swipe");
                    if (isBandCardAllowed) {
                        isReading = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (LoadingFragment.Companion.isShowing()) {
                                        LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                    } else {
                                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                    }
                                } catch (Exception ex) {
                                    Logger.logError(ex);
                                }
                            }
                        });
                        operation.getCard().setMethod(Card.CardMethod.SWIPE);
                        result = handleMSR();
                    } else {
                        isReading = false;
                        sendErrorMetrics(SrPagoDefinitions.Error.MSR_NOT_ALLOWED.name(), context.getString(R.string.msr_not_allowed));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaxReader.this.onPaymentError(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, context.getString(R.string.msr_not_allowed));
                            }
                        });
                    }
                    break;
                // Chip and contactless both go through handleICC; only the card method recorded on
                // the operation differs.
                case 3:
                    operation.getCard().setMethod(Card.CardMethod.CHIP);
                    Logger.logDebug(TAG, "CardType -> ICC");
                    addToStackTrace("CardType: ICC");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (LoadingFragment.Companion.isShowing()) {
                                    LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                } else {
                                    LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    result = handleICC();
                    break;
                case 4:
                    operation.getCard().setMethod(Card.CardMethod.CONTACTLESS);
                    Logger.logDebug(TAG, "CardType -> Contactless");
                    addToStackTrace("CardType: Contactless");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (LoadingFragment.Companion.isShowing()) {
                                    LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                } else {
                                    LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    result = handleICC();
                    break;
                default:
                    // 4002 has no case of its own in the mapping below, so it falls to the default
                    // and is reported as a decline.
                    result = 4002;
                    Logger.logDebug(TAG, "CardType -> Unknown");
                    addToStackTrace("CardType: Unknown");
                    break;
            }

            Logger.logDebug(TAG, "getData() Result -> " + result);
            addToStackTrace("getData() Result: " + result);

            // 0 and 5003 both count as success; handleICC accepts the same pair. When
            // paymentServerErrorEncountered is true, nothing is posted here.
            if (result != 0 && result != 5003) {
                Logger.logDebug(TAG, "paymentServerErrorEncountered -> " + paymentServerErrorEncountered);
                addToStackTrace("paymentServerErrorEncountered: " + paymentServerErrorEncountered);
                final int finalResult = result;
                if (!paymentServerErrorEncountered) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (finalResult) {
                                // -1 comes from handleICC when no card number can be found in the
                                // chip data, so it is reported as a read error alongside 5002.
                                case -1:
                                case 5002:
                                    sendErrorMetrics(SrPagoDefinitions.Error.CARD_READ.name(), context.getString(R.string.card_read));
                                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                                    break;
                                case 4043:
                                    sendErrorMetrics(SrPagoDefinitions.Error.CARD_REMOVED.name(), context.getString(R.string.card_removed));
                                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_REMOVED, context.getString(R.string.card_removed));
                                    break;

                                // handleICC returns 4044 on every decline path. The flags it sets
                                // decide which message is shown: isPinExceeded first, then
                                // pinBipassed, otherwise a plain decline.
                                case 4044:
                                    if (isPinExceeded) {
                                        sendErrorMetrics(SrPagoDefinitions.Error.PIN_LIMIT_EXCEEDED.name(), context.getString(R.string.pin_exceeded));
                                        PaxReader.this.onPaymentError(SrPagoDefinitions.Error.PIN_LIMIT_EXCEEDED, context.getString(R.string.pin_exceeded));
                                    } else {
                                        if (pinBipassed) {
                                            sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.pin_bypassed));
                                            PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.pin_bypassed));
                                        } else {
                                            sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
                                            PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                                        }
                                    }
                                    break;
                                case 5004:
                                    // handleMSR has already reported its own error, except when
                                    // both track reads failed.
                                    if (getLastKnownStatus() == SrPagoDefinitions.Status.ON_PAYMENT_ERROR) {
                                        break;
                                    }
                                // Also reached by handleICC's return of 1 after an online decline
                                // or a reversal. In that case the decline is reported here after
                                // handleICC has already posted ON_TRANSACTION_FINISH.
                                default:
                                    sendErrorMetrics(SrPagoDefinitions.Error.CARD_DECLINED.name(), context.getString(R.string.card_declined));
                                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reads the three tracks, checks the card number length and service code, fills the operation
     * from the track data, and, for non-AMEX cards, blocks on countDownLatch until the online
     * result arrives. Every failure it reports itself returns 5004, which processTransaction then
     * leaves alone.
     */
    private int handleMSR() throws InterruptedException {
        Logger.logDebug(TAG, "handleMSR() called");
        addToStackTrace("handleMSR");
        ByteArrayOutputStream getTranDataTags = new ByteArrayOutputStream();
        String track1;
        String track2;
        String track3;

        // Get track1.
        int result1 = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack1Tag(),
                getTranDataTags);
        // The first five bytes of the reply are skipped before the rest is turned into text; for
        // track 3 below the skip is two.
        track1 = Convert.byte2Str(getTranDataTags.toByteArray(), 5);

        Logger.logDebug(TAG, "getTrack1: result = [" + result + "], track1 = [" + track1 + ']');
        if (track1.startsWith("")) {
            track1 = track1.substring(1);
            Logger.logDebug(TAG, "Cutting track1: result = [" + result + "], track1 = [" + track1 + ']');
        }

        if (result != 0) {
            return result;
        }

        // Get track2.
        getTranDataTags = new ByteArrayOutputStream();
        int result2 = easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack2Tag(),
                getTranDataTags);
        track2 = Convert.byte2Str(getTranDataTags.toByteArray(), 5);
        Logger.logDebug(TAG, "getTrack2: result = [" + result + "], track2 = [" + track2 + ']');

        if (track2.startsWith("")) {
            track2 = track2.substring(1);
            Logger.logDebug(TAG, "Cutting track2: result = [" + result + "], track2 = [" + track2 + ']');
        }

        if (result != 0) {
            return result;
        }

        // Get track3.
        getTranDataTags = new ByteArrayOutputStream();
        easyLinkSdkManager.getData(DataModel.DataType.CONFIGURATION_DATA, transDataTag.getTrack3Tag(),
                getTranDataTags);
        // Track 3 is read only for the log; the value sent to the server is a fixed "-".
        track3 = Convert.byte2Str(getTranDataTags.toByteArray(), 2);
        Logger.logDebug(TAG, "getTrack3: result = [" + result + "], track3 = [" + track3 + ']');

        // The read fails only when both track 1 and track 2 report a nonzero status; one failure
        // alone still proceeds with whatever came back. This path posts no error of its own.
        if (result1 != 0 && result2 != 0) {
            return 5004;
        }

        Hashtable<String, String> params = new Hashtable<>();
        params.put("", "");

        // The cardholder name lies between the first and last '^', e.g. "X^NAME^Y" gives "NAME".
        // With one '^' or none, both indexes are equal, so track1 is cleared and sent empty.
        if (!track1.isEmpty()) {
            int firstSplitter = track1.indexOf('^');
            int secondSplitter = track1.lastIndexOf('^');

            if (firstSplitter != secondSplitter) {
                String track1Name = track1.substring(firstSplitter + 1, secondSplitter);
                params.put("", track1Name);
            } else {
                params.put("", "");
                track1 = "";
            }
        } else {
            params.put("", "");
            track1 = "";
        }

        if (!track2.isEmpty()) {
            // Everything before '=' is the card number. After it come four expiry digits and a
            // three-digit service code. For "...=1234567", the expiry is "1234", emv_month gets
            // "34" and the service code is "567". Without '=', index 1 throws inside this method
            // and startTransaction reports CARD_NOT_SUPPORTED.
            String[] track2Split = track2.split("=");

            String cardNumber = track2Split[0];
            String expirationNumber = track2Split[1].substring(0, 4);
            String service_code = track2Split[1].substring(4, 7);

            // Only card numbers of 10 to 16 characters are accepted; any other length is reported
            // as INVALID_CARD.
            if (cardNumber != null && (cardNumber.length() <= 16 && cardNumber.length() >= 10)) {

                params.put("emv_month", expirationNumber.substring(2, 4));
                params.put("", expirationNumber.substring(0, 2));
                params.put("emv_card_number", cardNumber.trim());

                // Service codes 201, the _221() value and any code starting with 6 are refused as
                // swipes with CARD_WITH_CHIP. Other codes continue.
                if (service_code.equals(Definitions.Companion._221()) ||
                        service_code.equals("201") || service_code.startsWith("6")) {
                    isReading = false;
                    sendErrorMetrics(SrPagoDefinitions.Error.CARD_WITH_CHIP.name(), context.getString(R.string.card_with_chip));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_WITH_CHIP, context.getString(R.string.card_with_chip));
                        }
                    });

                    return 5004;
                } else {
                    params.put("", "false");
                    params.put("", "true");

                    // Both branches produce the same UTF-8 Base64 text. The version check exists
                    // only because StandardCharsets needs API level 19.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        params.put("emv_track1", Base64.encodeToString(track1.trim().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                        params.put("emv_track2", Base64.encodeToString(track2.trim().getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                    } else {
                        params.put("emv_track1", Base64.encodeToString(track1.trim().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));
                        params.put("emv_track2", Base64.encodeToString(track2.trim().getBytes(Charset.forName("UTF-8")), Base64.DEFAULT));
                    }

                    params.put("emv_track3", "-");
                    prepareOperation(params);

                    // AMEX cards get the CVV popup and return 0 without waiting on the latch.
                    // Other cards show the loader, call validateMonths on the UI thread, and block
                    // until setOnlineProcessResult releases the latch.
                    if (operation.getCard().getType().equals(Definitions.Companion.AMEX())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setAmexCvvPopUp();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (LoadingFragment.Companion.isShowing()) {
                                    LoadingFragment.Companion.getInstance().updateTexts("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                } else {
                                    LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Leyendo",
                                            "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                                }

                                PaxReader.this.validateMonths();
                            }
                        });

                        countDownLatch.await();
                    }
                    // The approval value from the online result is not examined on the swipe path;
                    // success is returned once the wait ends.
                    return 0;
                }
            } else {
                isReading = false;
                sendErrorMetrics(SrPagoDefinitions.Error.INVALID_CARD.name(), context.getString(R.string.invalid_card));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaxReader.this.onPaymentError(SrPagoDefinitions.Error.INVALID_CARD, context.getString(R.string.invalid_card));
                    }
                });
                return 5004;
            }
        } else {
            isReading = false;
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_READ.name(), context.getString(R.string.card_read));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PaxReader.this.onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
            return 5004;
        }
    }

    /**
     * Reads the chip's transaction result and declines on an error result. On success it builds
     * the card data, waits for the online decision, writes the issuer response back to the reader
     * and completes the transaction. It returns 0 if approved, and 1 if declined or reversed.
     */
    private int handleICC() throws InterruptedException {

        Logger.logDebug(TAG, "handleICC() called");
        addToStackTrace("handleICC");

        // pinTransaction is set when the report listener sees a PIN prompt, so the auth time is
        // recorded only for transactions that asked for a PIN.
        if (pinTransaction)
            setCIVAuthTime();

        ByteArrayOutputStream tranDataTags = new ByteArrayOutputStream();
        int result = easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.getTransResultTag(),
                tranDataTags);
        addToStackTrace("handleICC: getTransactionResult -> " + result);
        Logger.logDebug(TAG, "getTransactionResult: result = [" + result + ']');

        // A result other than 0 or 5003 is returned unchanged for processTransaction to map. The
        // TLV is only logged, and any failure while converting it is swallowed.
        if (!(result == 0 || result == 5003)) {
            try {
                // The bytes are shown as a hex string, and the first four characters are dropped
                // before the rest is logged.
                String iccData = Convert.bcdToStr(tranDataTags.toByteArray()).substring(4);
                iccData += "";
                Logger.logDebug(TAG, "" + iccData);
                addToStackTrace("handleICC: TLV on error -> " + iccData);
            } catch (Exception exICC) {
                Logger.logDebug(TAG, "");
                addToStackTrace("");
            }

            return result;
        }

        String iccData = Convert.bcdToStr(tranDataTags.toByteArray()).substring(4);
        iccData += "";
        addToStackTrace("" + iccData);
        Logger.logDebug(TAG, "" + iccData);
        Hashtable<String, String> params = new Hashtable<>();

        // decodeTLV yields a tag-to-value map that every lookup below reads.
        Hashtable<String, String> decoded = TlvUtilities.decodeTLV(iccData);

        // Every path through this branch returns 4044. The only differences are isPinExceeded,
        // pinBipassed and pinTransaction, which processTransaction's 4044 case uses to pick its
        // message.
        if (!(decoded.get("").equals("80"))) {
            if (decoded.get("") != null) {

                String StrTag95 = decoded.get("");
                // Hex characters 4 and 5 are the third byte, e.g. "0000048000" gives "04", which
                // is 4. Single characters of its binary text are then tested as flags.
                int iTag = Integer.parseInt(StrTag95.substring(4, 6), 16);
                String strB = String.format("", Integer.toBinaryString(iTag & 0xFF)).replace(' ', '0');
                String newTag95Byte3Bit3 = strB.substring(2, 3);
                String newTag95Byte3Bit8, newTag95Byte3Bit4;

                if (newTag95Byte3Bit3.equals("1")) {

                    newTag95Byte3Bit8 = String.format("", Integer.toBinaryString(iTag & 0xFF)).replace(' ', '0');
                    newTag95Byte3Bit8 = newTag95Byte3Bit8.substring(0, 1);

                    Logger.logDebug(TAG, "is Lacpi? ->" + isLacpi);

                    // A PIN-limit decline is reported only when isLacpi is true; otherwise the
                    // checks below decide.
                    if (newTag95Byte3Bit8.equals("1") && isLacpi) {
                        addToStackTrace("handleICC: pinExceeded -> true");
                        Logger.logDebug(TAG, "handleICC: pinExceeded ->  true");
                        isPinExceeded = true;
                        pinTransaction = false;
                        return 4044;
                    }
                }

                newTag95Byte3Bit4 = String.format("", Integer.toBinaryString(iTag & 0xFF)).replace(' ', '0');
                newTag95Byte3Bit4 = newTag95Byte3Bit4.substring(4, 5);

                // This flag marks the PIN as not entered. pinBipassed makes processTransaction
                // show the pin-bypassed decline.
                if (newTag95Byte3Bit4.equals("1")) {
                    addToStackTrace("handleICC: pin not entered -> true");
                    Logger.logDebug(TAG, "handleICC: pin not entered ->  true");
                    pinBipassed = true;
                    pinTransaction = false;
                    return 4044;
                }

                // The first byte comes from hex characters 0 and 1 and is tested the same way.
                // This path leaves pinTransaction as it was.
                int iTag8 = Integer.parseInt(StrTag95.substring(0, 2), 16);
                String strA = String.format("", Integer.toBinaryString(iTag8 & 0xFF)).replace(' ', '0');

                String newTag95Byte1Bit8;
                newTag95Byte1Bit8 = strA.substring(0, 1);
                if (newTag95Byte1Bit8.equals("1")) {

                    Logger.logDebug(TAG, "handleICC: noAuthPerformed ->  true");
                    addToStackTrace("handleICC: noAuthPerformed -> true");
                    return 4044;
                }
            }
            pinTransaction = false;
            return 4044;
        } else {
            //read chip ok
            if (decoded.get("") != null) {
                params.put("", decoded.get("").trim());
            } else {
                params.put("", "");
            }

            String getTag5F24 = decoded.get("");

            // At least four characters are needed before the month (characters 2 and 3) and the
            // other expiry field (characters 0 and 1) are taken. Shorter values fall back to a
            // second source, which is also written back into iccData with a fixed two-digit
            // suffix.
            if (getTag5F24 != null && getTag5F24.length() >= 4) {
                params.put("emv_month", getTag5F24.substring(2, 4));
                params.put("", getTag5F24.substring(0, 2));
            } else {
                getTag5F24 = decoded.get("");

                if ((getTag5F24 != null && getTag5F24.length() >= 4)) {
                    getTag5F24 = getTag5F24.substring(getTag5F24.indexOf("") + 1, getTag5F24.indexOf("") + 5);
                    params.put("emv_month", getTag5F24.substring(2, 4));
                    params.put("", getTag5F24.substring(0, 2));
                    iccData = TlvUtilities.fillTag("", getTag5F24.substring(0, 2) + getTag5F24.substring(2, 4) + "28", iccData);
                    addToStackTrace("handleICC: filledTag -> 5F24");
                } else {
                    params.put("emv_month", "");
                    params.put("", "");
                }
            }

            // The card number is taken from the primary value when present. Otherwise it comes
            // from a fallback that is cut at a marker and written back into iccData. With neither,
            // the method returns -1, which processTransaction reports as a read error.
            String getPan = decoded.get("");

            if ((getPan == null || getPan.isEmpty())) {
                getPan = decoded.get("");

                if ((getPan == null || getPan.isEmpty())) {
                    return -1;
                } else {
                    getPan = getPan.substring(0, getPan.indexOf(""));
                    params.put("emv_card_number", getPan);
                    iccData = TlvUtilities.fillTag("", getPan, iccData);
                }
            } else {
                params.put("emv_card_number", getPan.trim());
            }

            if (decoded.get("") != null && decoded.get("").isEmpty()) {
                iccData = TlvUtilities.fillTag("", "", iccData);
                addToStackTrace("handleICC: filledTag -> 9F34");
            }

            if (decoded.get("") != null && decoded.get("").isEmpty()) {
            }

            // An empty 9F12 or 5F20 entry is filled with the value of tag 50 from the same data,
            // so both end up carrying that text.
            if (decoded.get("") != null && decoded.get("").isEmpty()) {
                iccData = TlvUtilities.fillTag("", TlvUtilities.getTagValue("50", iccData), iccData);
                addToStackTrace("handleICC: filledTag -> 9F12");
            }

            if (decoded.get("") != null && decoded.get("").isEmpty()) {
                iccData = TlvUtilities.fillTag("", TlvUtilities.getTagValue("50", iccData), iccData);
                addToStackTrace("handleICC: filledTag -> 5F20");
            }


            params.put("", iccData);
            params.put("", "true");
            params.put("", "false");
            // The track fields are sent empty because the chip TLV in iccData carries the card
            // data.
            params.put("emv_track1", "");
            params.put("emv_track2", "");
            params.put("emv_track3", "");

            prepareOperation(params);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (LoadingFragment.Companion.isShowing()) {
                        LoadingFragment.Companion.getInstance().updateTexts("Procesando",
                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                    } else {
                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Procesando",
                                "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                        paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, loadingFragment);
                    }
                }
            });

            onRequestOnlineProcess();
            // Blocks the worker until setOnlineProcessResult releases the latch and stores
            // approved and transaction.
            countDownLatch.await();

            Boolean approved = PaxReader.this.approved;
            Logger.logDebug(TAG, "onlineResult -> Approved = " + approved);
            addToStackTrace("handleICC: onlineResult -> " + approved);

            ArrayList<TLVDataObject> listTran = new ArrayList<>();
            ArrayList<TLVDataObject> listConf = new ArrayList<>();

            // Approval and decline write different fixed values to configuration tag 0x0308 and
            // transaction tag 8A. The 89 value comes from the server's authorization code when
            // present, or from a fixed default otherwise.
            if (approved) {
                listConf.add(new TLVDataObject(new byte[]{(byte) 0x03, (byte) 0x08}, new byte[]{(byte) 0x00}));
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{(byte) 0x30, (byte) 0x30}));
                if (transaction != null && transaction.getAuthorizationCode() != null) {
                    Logger.logDebug(TAG, "onlineResult -> authCode -> " + transaction.getAuthorizationCode());
                    listTran.add(new TLVDataObject(new byte[]{(byte) 0x89},
                            Convert.strToBcd(transaction.getAuthorizationCode())));
                } else {
                    Logger.logDebug(TAG, "onlineResult -> authCode failed, setting default ");
                    listTran.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{(byte) 0x30, (byte) 0x31,
                            (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35}));
                }
            } else {
                listConf.add(new TLVDataObject(new byte[]{(byte) 0x03, (byte) 0x08}, new byte[]{(byte) 0x01}));
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x8A}, new byte[]{(byte) 0x30, (byte) 0x31}));
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x89}, new byte[]{(byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
            }

            // Tag 91 has a fixed priority: the transaction's EMV response first, then the error
            // detail's EMV response, then eight zero bytes.
            if (transaction != null && transaction.getResponseEMV() != null && !transaction.getResponseEMV().isEmpty()) {
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x91},
                        Convert.strToBcd(transaction.getResponseEMV())));
            } else if (this.transactionError != null && this.transactionError.getError() != null &&
                    this.transactionError.getError().getDetail() != null && this.transactionError.getError().getDetail().getEmvResponse() != null) {
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x91},
                        Convert.strToBcd(this.transactionError.getError().getDetail().getEmvResponse())));
            } else {
                listTran.add(new TLVDataObject(new byte[]{(byte) 0x91}, new byte[]{(byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00}));
            }

            // The transaction's tag 8A text and the error detail's script data are read
            // independently. When both hold scripts, each adds its own 71 and 72 entries to
            // listTran.
            if (transaction != null) {
                String stgTAG8a = transaction.getTag8a();
                if (stgTAG8a != null && !stgTAG8a.isEmpty()) {
                    if (!TlvUtilities.getTagValue("71", stgTAG8a).isEmpty()) {
                        TLVDataObject TlvDO71 = new TLVDataObject();
                        TlvDO71.setTag(new byte[]{(byte) 0x71});
                        TlvDO71.setValue(Convert.strToBcd(TlvUtilities.getTagValue("71", stgTAG8a)));
                        listTran.add(TlvDO71);
                    }
                    if (!TlvUtilities.getTagValue("72", stgTAG8a).isEmpty()) {
                        TLVDataObject TlvDO72 = new TLVDataObject();
                        TlvDO72.setTag(new byte[]{(byte) 0x72});
                        TlvDO72.setValue(Convert.strToBcd(TlvUtilities.getTagValue("72", stgTAG8a)));
                        listTran.add(TlvDO72);
                    }
                }
            }

            if (transactionError != null && transactionError.getError() != null &&
                    transactionError.getError().getDetail() != null &&
                    transactionError.getError().getDetail().getIssuerScriptData() != null) {
                String stgTAG8a = transactionError.getError().getDetail().getIssuerScriptData();

                if (stgTAG8a != null && !stgTAG8a.isEmpty()) {
                    if (!TlvUtilities.getTagValue("71", stgTAG8a).isEmpty()) {
                        TLVDataObject TlvDO71 = new TLVDataObject();
                        TlvDO71.setTag(new byte[]{(byte) 0x71});
                        TlvDO71.setValue(Convert.strToBcd(TlvUtilities.getTagValue("71", stgTAG8a)));
                        listTran.add(TlvDO71);
                    }
                    if (!TlvUtilities.getTagValue("72", stgTAG8a).isEmpty()) {
                        TLVDataObject TlvDO72 = new TLVDataObject();
                        TlvDO72.setTag(new byte[]{(byte) 0x72});
                        TlvDO72.setValue(Convert.strToBcd(TlvUtilities.getTagValue("72", stgTAG8a)));
                        listTran.add(TlvDO72);
                    }
                }
            }

            Logger.logDebug(TAG, "listTran -> " + listTran.toString());

            // The order matters: transaction data first, then the configuration flag, and only
            // then completeTransaction. After these three calls, result holds the completion
            // status.
            tranDataTags = new ByteArrayOutputStream();
            result = easyLinkSdkManager.setData(DataModel.DataType.TRANSACTION_DATA, listTran, tranDataTags);
            Logger.logDebug(TAG, "setOnlineResult() TRANSACTION_DATA Result = " + result);
            addToStackTrace("handleICC: TRANSACTION_DATA setOnlineResult() -> " + result);

            ByteArrayOutputStream confDataTags = new ByteArrayOutputStream();
            result = easyLinkSdkManager.setData(DataModel.DataType.CONFIGURATION_DATA, listConf, confDataTags);
            Logger.logDebug(TAG, "setOnlineResult() CONFIGURATION_DATA Result = " + result);
            addToStackTrace("handleICC: CONFIGURATION_DATA setOnlineResult() -> " + result);

            result = easyLinkSdkManager.completeTransaction();
            Logger.logDebug(TAG, "completeTransaction() -> " + result);
            addToStackTrace("handleICC: completeTransaction() -> " + result);

            // The reply is only logged. Any exception while converting it goes to NewRelicReport
            // and does not affect the outcome.
            easyLinkSdkManager.getData(DataModel.DataType.TRANSACTION_DATA, transDataTag.get9F27(), tranDataTags);

            try {
                String tlv_result = Convert.bcdToStr(tranDataTags.toByteArray());
                Logger.logDebug(TAG, "TAG 031B -> " + tlv_result);
                addToStackTrace("TAG 031B -> " + tlv_result);
            } catch (Exception ex) {
                NewRelicReport.sendCaughtException(context, ex);
            }

            Logger.logDebug(TAG, "is Lacpi? ->" + isLacpi);

            // A reversal happens only when completeTransaction returns nonzero, isLacpi is true
            // and the online transaction has an id. For example, with result 5 and isLacpi true
            // the test is !(false || false), so the reversal runs and 1 is returned.
            if (!((result == 0) || (!isLacpi)) && transaction != null && transaction.getTransactionId() != null) {
                this.reverseOperation(srPagoTransaction.getTransactionId());
                return 1;
            } else {
                // An approval moves on to document validation on the UI thread, and any exception
                // there becomes an UNKNOWN error. A decline posts ON_TRANSACTION_FINISH.
                if (approved) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PaxReader.this.validatePaymentDocuments();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                PaxReader.this.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                PaxReader.this.paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_FINISH, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return approved ? 0 : 1;
        }
    }

    @Override
    public void onRequestOnlineProcess() {
        // Runs on the caller's thread, here the worker inside handleICC. Only the status message
        // is posted; validateMonths is called directly on this thread.
        super.onRequestOnlineProcess();
        PaxReader.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        isWaitingForOnlineResult = true;
        validateMonths();
    }

    @Override
    public void setOnlineProcessResult(boolean approved, SrPagoTransaction srPagoTransaction) {
        // The values are stored before countDown, so the thread waiting in handleICC or handleMSR
        // sees them once released. Calling it before processTransaction creates the latch finds it
        // null, and a second call on an already released latch has no effect.
        super.setOnlineProcessResult(approved, srPagoTransaction);
        this.approved = approved;
        this.transaction = srPagoTransaction;
        this.onlineResult = srPagoTransaction;
        countDownLatch.countDown();
    }

    protected void runOnUiThread(Runnable runnable) {
        // The runnable is queued on the Handler's Looper and runs later, never inline, even when
        // called from that same thread.
        handler.post(runnable);
    }

    void runInBackground(final Runnable runnable) {
        // The Future from submit is not kept, so an exception escaping the runnable is not
        // reported anywhere. startTransaction's runnable catches its own exceptions for this
        // reason.
        backgroundExecutor.submit(runnable);
    }
}
