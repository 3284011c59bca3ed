/*
 * Base class for card-reader drivers that turns reader callbacks into a card payment: subclasses
 * override the @CallSuper callbacks, which log and add a trace line, and fill the shared Operation
 * through handleMsr, handleIcc or prepareOperation. Card data then moves through the optional CVV
 * dialog, validateMonths, proceedWithMSI and requestMonths to onMonthsSelected, which calls
 * sendPayment. A successful charge is reversed, handed back to the reader through
 * setOnlineProcessResult, or, for swiped cards, sent on to the signature step that ends in
 * onPaymentSuccess. The listener, last status, transaction, documents, error text and metrics map
 * are static, so every reader instance and the static signature listener share them.
 * prepareTransaction must run before startTransaction and the card handlers, because it creates
 * the Operation they write into and clears the previous result.
 */
package sr.pago.sdk.readers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.srpago.locationmanager.LocationService;
import com.srpago.sdkentities.MSI;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions.EnergyMode;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Error;
import com.srpago.sdkentities.reader.SrPagoDefinitions.Status;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.SPTransactionDocument;
import com.srpago.storagemanager.repository.AccountRepository;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.fragments.payment.LoadingFragment;
import sr.pago.sdk.fragments.payment.MonthsFragment;
import sr.pago.sdk.insights.NewRelicReport;
import sr.pago.sdk.interfaces.OnSignatureCompleteListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.CardPaymentResult;
import sr.pago.sdk.model.dto.PartialPaymentPromotion;
import sr.pago.sdk.model.dto.Promotion;
import sr.pago.sdk.model.dto.Receipt;
import sr.pago.sdk.model.dto.Reference;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.dto.Total;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.object.PaymentMonth;
import sr.pago.sdk.signature.SignatureActivity;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TLVDecoderHelper;
import sr.pago.sdk.utils.TlvUtilities;
import sr.pago.sdk.utils.Utilities;

public abstract class BaseReader {

    private static final String TAG = "BaseReader";
    private static final String TAG_INFO = "SDK-TP";

    // <editor-fold desc="Variables">
    // <editor-fold desc="Protected">
    protected boolean isReaderConnected;
    protected boolean useCard = false;
    /**
     * Starts false and is replaced by the value AccountRepository posts to the constructor's
     * LiveData, or at any time by setBandCardAllowed; this class only stores it.
     */
    protected boolean isBandCardAllowed = false;
    /**
     * Cleared by prepareTransaction and onReturnBatchData and never set true in this class. When
     * true, sendPayment reports each outcome to the reader through setOnlineProcessResult instead
     * of going straight to the signature step.
     */
    protected boolean isWaitingForOnlineResult;

    /**
     * Minimum pre-tip amount for looking up installment options in validateMonths; 500 unless
     * setMinMSIAmount changes it.
     */
    protected double msiMinAmount = 500;

    /**
     * Static so the static onUpdateMessage and onPaymentSuccess can reach it. startTransaction
     * replaces it, so the reader that started the latest transaction receives every callback.
     */
    protected static PaymentListener paymentListener;
    /**
     * documents is created lazily when a signature arrives and is reset in prepareTransaction, so
     * it holds only the current transaction's signature.
     */
    protected static List<SPTransactionDocument> documents;
    /**
     * Built from the receipt when sendTpPayment succeeds; openSignature reads its amount and tip
     * and onPaymentSuccess hands it to the listener. prepareTransaction does not clear it.
     */
    protected static SrPagoTransaction srPagoTransaction;
    protected static CardPaymentError transactionError;
    /**
     * Message from the last onPaymentError, exposed through getErrorMessage.
     */
    protected static String errorMessage;
    protected boolean isReading = false;
    /**
     * Checked by proceedWithMSI and sendPayment; when true they make no server call and report
     * TRANSACTION_INTERRUPTED instead.
     */
    protected boolean cancelOperation = false;
    protected sr.pago.sdk.model.dto.Reader readerInfo;
    protected String reference;
    protected String affiliation;
    protected double amount;
    protected double tip;
    protected Context context;
    protected Operation operation;
    /**
     * Set true in this class only when sendTpPayment succeeds without a reversal, and set false on
     * each server failure and in prepareTransaction.
     */
    protected static boolean transactionApproved = false;
    /**
     * Set by both sendTpPayment error callbacks, and cleared before each send and in
     * prepareTransaction.
     */
    protected static boolean paymentServerErrorEncountered = false;
    protected boolean successOperation;
    protected ReaderListener readerListener;
    /**
     * When true, a payment the server approves is reversed at once through reverseOperation, and a
     * reader that is waiting for the online result is told it was not approved.
     */
    protected boolean reverseOperation;

    /**
     * Both are sent with the payment request and stay empty unless a subclass sets them.
     */
    protected String currencyChars = "";
    protected String currencyCode = "";

    public HashMap<String, Object> additionalData;
    private boolean cvvRequested;
    /**
     * Installment count chosen in onMonthsSelected and sent with the payment; every path without
     * promotions passes 0.
     */
    private int months = 0;

    //Variable to know last status reached in the SDK
    private static Status lastKnownStatus;

    //Server timestamp saved for the next time request
    private String serverTime = "";
    /**
     * Read from Global in the constructor and passed to Utilities.encrypt for the CVV values.
     * Because it is static, the most recently built reader sets it for all of them.
     */
    private static boolean isInDebugMode;

    protected boolean isPinExceeded;
    protected Card.CardMethod cardMethod;
    protected boolean pinBipassed;
    protected boolean pinFailed;
    /**
     * Reset in prepareTransaction and sent with the payment. When true, validatePaymentDocuments
     * skips the signature screen and getTransactionTimeSpent uses the formula that leaves out the
     * CVV wait.
     */
    protected boolean pinTransaction;
    protected boolean transactionType;
    /**
     * Both flags are filled from Firebase Remote Config each time the fetch in startTransaction
     * completes; until then they keep their earlier values, false at first.
     */
    protected boolean isLacpi = false;
    protected boolean saveTLV = false;
    /**
     * Hold the encrypted results produced when the CVV dialog is accepted; both start as empty
     * strings.
     */
    private String cp;
    private String cv;

    //Amex CVV pop-up
    private AlertDialog amexDialog = null;

    /**
     * Options last shown by requestMonths. onMonthsSelected looks up the chosen commission in it
     * and then sets it to null.
     */
    private ArrayList<PaymentMonth> availableMonths;

    /**
     * Replaced with a new Repository each time setContext runs, so server calls use the current
     * context.
     */
    private Repository repository;

    protected FirebaseRemoteConfig mFirebaseRemoteConfig;

    protected AlertDialog alertMonths;

    /**
     * Stored by startTransaction and passed unchanged to sendTpPayment.
     */
    private String paymentToken;
    /**
     * The context must be an AppCompatActivity, since it is cast to one to observe the LiveData
     * and later to inflate views and run on the UI thread. The observer removes itself after its
     * first value, so only one AccountRepository answer reaches isBandCardAllowed. Remote Config
     * allows a new fetch once 10 seconds have passed since the last one, with defaults from the
     * bundled XML.
     */
    public BaseReader(@NonNull Context context) {
        isInDebugMode = Global.isInDebugMode(context);
        setContext(context);
        cp = "";
        cv = "";
        MutableLiveData<Boolean> liveData = new MutableLiveData<>();
        liveData.observe((AppCompatActivity)context, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                isBandCardAllowed = aBoolean;
                liveData.removeObservers((AppCompatActivity)context);
            }
        });
        AccountRepository.Companion.getAllowedBandCards(context, liveData);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }


    // </editor-fold>

    // </editor-fold>

    // <editor-fold desc="Reader Callbacks">

    @CallSuper
    public void startReader(Context context) {
        // Like the other reader callbacks here, this only logs and records a trace line; overrides
        // call super to keep the NewRelicReport trace complete.
        Logger.logDebug(TAG, "startReader() called with: context = [" + context + "]");
        addToStackTrace("startReader");
    }

    @CallSuper
    public void stopReader() {
        Logger.logDebug(TAG, "stopReader() called");
        addToStackTrace("stopReader");
    }

    @CallSuper
    public void getReaderInfo() {
        Logger.logDebug(TAG, "getReaderInfo() called with: isReading = [" + isReading + "], isWaitingForOnlineResult = [" + isWaitingForOnlineResult + "]");
        addToStackTrace("getReaderInfo isReading: " + isReading + ", isWaitingForOnlineResult: " + isWaitingForOnlineResult);
    }

    /**
     * Reports the flag that handleDeviceInfo sets; this class never sets it back to false.
     */
    @CallSuper
    public boolean isReaderConnected() {
        Logger.logDebug(TAG, "isReaderConnected() returned: " + isReaderConnected);
        return isReaderConnected;
    }

    @CallSuper
    public void resetReader() {
        Logger.logDebug(TAG, "resetReader() called");
        addToStackTrace("resetReader");
    }

    @CallSuper
    public final boolean isReading() {
        Logger.logDebug(TAG, "isReading() returned: " + isReading);
        return isReading;
    }

    @CallSuper
    protected void handleDeviceInfo(Hashtable<String, String> deviceInfoData, String type) {
        Logger.logDebug(TAG, "handleDeviceInfo() called with: deviceInfoData = [" + deviceInfoData + "], type = [" + type + "]");
        addToStackTrace("handleDeviceInfo");
        // Receiving device info is what marks the reader as connected for isReaderConnected.
        isReaderConnected = true;
    }

    /**
     * Starts a new transaction. The static result flags and documents are shared by all readers and
     * are reset here, along with the PIN flags. Call this before startTransaction and the card
     * handlers.
     */
    @CallSuper
    public void prepareTransaction() {
        Logger.logDebug(TAG, "prepareTransaction() called");
        addToStackTrace("prepareTransaction");
        // A fresh Operation for each transaction. handleMsr, handleIcc, prepareOperation and the
        // payment steps all dereference it, so calling them before the first prepareTransaction
        // throws NullPointerException.
        operation = new Operation(context);
        paymentServerErrorEncountered = false;
        transactionApproved = false;
        isWaitingForOnlineResult = false;
        isPinExceeded = false;
        pinBipassed = false;
        pinTransaction = false;
        documents = null;
        // Setting last status as a default one for a new transaction
        lastKnownStatus = Status.ON_CARD_WAITING;
    }

    /**
     * Stores the payment inputs that the card handlers and sendPayment read later, and resets
     * cvvRequested for the timing metrics. The Remote Config fetch is asynchronous, so isLacpi and
     * saveTLV change only when it completes, which can be after the card has been read.
     */
    @CallSuper
    public void startTransaction(double amount, double tip, String reference, String affiliation, PaymentListener listener, String paymentToken) {
        Logger.logDebug(TAG, "startTransaction() called with: amount = [" + amount + "], tip = [" + tip + "], reference = [" + reference + "], affiliation = [" + affiliation + "], listener = [" + listener + "]");
        addToStackTrace("startTransaction");
        this.affiliation = affiliation;
        this.reference = reference;
        this.amount = amount;
        this.tip = tip;
        this.paymentToken = paymentToken;
        cvvRequested = false;
        paymentListener = listener;

        // The listener is registered against the activity, so the Task API removes it when that
        // activity stops and the flags then keep their previous values.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener((Activity)context, new OnCompleteListener<Boolean>() {

            @Override
            public void onComplete(@NonNull Task<Boolean> task) {
                {
                    if (task.isSuccessful()) {

                        // A package name containing sandbox selects the sandbox keys; any other
                        // package reads the production keys.
                        if(context.getPackageName().contains("sandbox")){
                            isLacpi = mFirebaseRemoteConfig.getBoolean("isLacpiSandbox");
                            saveTLV = mFirebaseRemoteConfig.getBoolean("saveTLVSandbox");
                        }else{
                            isLacpi = mFirebaseRemoteConfig.getBoolean("isLacpi");
                            saveTLV = mFirebaseRemoteConfig.getBoolean("saveTLV");
                        }
                        Logger.logDebug(TAG, "is Lacpi? ->"+isLacpi);
                        Logger.logDebug(TAG, "saveTLV? ->"+saveTLV);

                    } else {
                        // On a failed fetch the flags are left as they were.
                        Log.d(TAG, "Config params failed: ");
                    }
                }
            }


        });
    }

    @CallSuper
    public void cancelTransaction() {
        Logger.logDebug(TAG, "cancelTransaction() called");
        addToStackTrace("cancelTransaction");
        // onPaymentError ignores errors while the status stays ON_TRANSACTION_CANCELED; any later
        // onUpdateMessage or prepareTransaction replaces it.
        lastKnownStatus = Status.ON_TRANSACTION_CANCELED;
    }

    @CallSuper
    public void checkCard() {
        Logger.logDebug(TAG, "checkCard() called");
        addToStackTrace("checkCard");
        //Overriden
    }

    @CallSuper
    public void onWaitingForCard() {
        Logger.logDebug(TAG, "onWaitingForCard() called");
        addToStackTrace("onWaitingForCard");
    }

    public void onReturnCheckCardResult() {
    }

    @CallSuper
    public void onRequestTerminalTime() {
        Logger.logDebug(TAG, "onRequestTerminalTime() called");
        addToStackTrace("onRequestTerminalTime");
        // With a null fragment, onUpdateMessage shows a loading fragment titled with the status
        // name.
        onUpdateMessage(Status.ON_REQUEST_TERMINAL_TIME, null);
    }

    @CallSuper
    public void setServerTime(String serverTime) {
        // requestServerTime delivers the formatted time here; subclasses override this to pass it
        // on to the reader.
        Logger.logDebug(TAG, "setServerTime() called with: serverTime = [" + serverTime + "]");
        addToStackTrace("setServerTime: " + serverTime);
    }

    @CallSuper
    public void onRequestSetAmount() {
        Logger.logDebug(TAG, "onRequestSetAmount() called");
        addToStackTrace("onRequestSetAmount");
        onUpdateMessage(Status.ON_REQUEST_SET_AMOUNT, null);
    }

    public void setAmount() {
    }

    public void onRequestSelectApplication() {
    }

    public void selectApplication() {
    }

    /**
     * Fills the card from a swipe. The map must hold the holder-name key, because its value is
     * trimmed without a null check. The masked number and track values are copied as given, and
     * the amount is stored without the tip, e.g. 100.0 as the string 100.0.
     */
    @CallSuper
    protected void handleMsr(Hashtable<String, String> info) {
        Logger.logDebug(TAG, "handleMsr() called with: info keys = [" + info.keySet() + "]");
        addToStackTrace("handleMsr");

        operation.getCard().setCardHolderName(info.get(Definitions.Companion.CARD_HOLDER_NAME()).trim());

        operation.getCard().setCardNumber(info.get(Definitions.Companion.MASKED_PAN()));
        operation.getCard().setEmvFlag(Definitions.Companion.FALSE());
        operation.getCard().setMsrFlag(Definitions.Companion.TRUE());
        operation.getCard().setAffiliation(affiliation);
        operation.getCard().setMsr1(info.get(Definitions.Companion.ENC_TRACK_1()));
        operation.getCard().setMsr2(info.get(Definitions.Companion.ENC_TRACK_2()));
        operation.getCard().setMsr3(info.get(Definitions.Companion.ENC_TRACK_3()));
        operation.setAmount(String.valueOf(amount));
        operation.setReference(reference);
    }

    /**
     * Fills the card from a chip read: the raw TLV is kept, then name, expiry and number are taken
     * from the decoded tags, with fallbacks. It always returns true.
     */
    @CallSuper
    protected boolean handleIcc(String tlv) {
        Logger.logDebug(TAG, "handleIcc() called");
        addToStackTrace("handleIcc");
        operation.getCard().setData(tlv);

        // Parse TLV sent by the reader
        Hashtable<String, String> info = TLVDecoderHelper.decodeTLV(tlv);
        // Get card holder name in ascii format
        String stringName;
        // Any failure decoding the name, including a missing tag, leaves an empty name and clears
        // isReading; the rest of the card is still filled.
        try {
            stringName = TlvUtilities.hexToAscii(info.get(Definitions.Companion._5F20()));
            stringName = stringName.replace(Definitions.Companion.EOF(), "");
            stringName = stringName.trim();
        } catch (Exception ex) {
            isReading = false;
            stringName = "";
        }

        // Set card expiration date
        if (info.get(Definitions.Companion._5F24()) != null && info.get(Definitions.Companion._5F24()).length() >= 4) {
            // The first four characters are read as year then month: a value starting 2512 gives
            // year 25 and month 12. A value shorter than four characters falls through to the next
            // source.
            operation.getCard().setCardMonth(info.get(Definitions.Companion._5F24()).substring(2, 4));
            operation.getCard().setCardYear(info.get(Definitions.Companion._5F24()).substring(0, 2));
        } else if (info.get("59") != null && info.get("59").length() >= 4) {
            operation.getCard().setCardMonth(info.get("59").substring(2, 4));
            operation.getCard().setCardYear(info.get("59").substring(0, 2));
        } else if (info.get("57") != null && info.get("57").length() >= 4) {
            // Last source: the four characters after the first D in key 57 hold year and month, so
            // a value like …D2512… gives year 25 and month 12. With no D, indexOf returns -1 and
            // the first four characters are used.
            String expiration = info.get("57");
            expiration = expiration.substring(expiration.indexOf("D") + 1, expiration.indexOf("D") + 5);
            operation.getCard().setCardMonth(expiration.substring(2, 4));
            operation.getCard().setCardYear(expiration.substring(0, 2));
        }

        // Set after the expiry steps, so a failed name decode still stores an empty name rather
        // than null.
        operation.getCard().setCardHolderName(stringName);
        // Set card number
        try {
            // The fallbacks to key 5A and then to the digits of key 57 before its D run only if
            // the preceding call throws.
            operation.getCard().setCardNumber(info.get(Definitions.Companion.MASKED_PAN()));
        } catch (NullPointerException ex) {
            try {
                operation.getCard().setCardNumber(info.get("5A"));
            } catch (Exception ex1) {
                String cardNo = info.get("57");
                cardNo = cardNo.substring(0, cardNo.indexOf("D"));
                operation.getCard().setCardNumber(cardNo);
            }
        }

        // Set flags
        operation.getCard().setEmvFlag(Definitions.Companion.TRUE());
        // Marks the card as chip-read and blanks the three track fields, the reverse of the flags
        // handleMsr sets.
        operation.getCard().setMsrFlag(Definitions.Companion.FALSE());
        operation.getCard().setMsr1("");
        operation.getCard().setMsr2("");
        operation.getCard().setMsr3("");
        operation.getCard().setAffiliation(affiliation);
        operation.setReference(reference);
        operation.setAmount(String.valueOf(amount));
        return true;


    }

    public void onRequestPinEntry() {
    }

    public void onReturnPinEntryResult() {
    }

    @CallSuper
    public void onRequestOnlineProcess() {
        Logger.logDebug(TAG, "onRequestOnlineProcess() called");
        addToStackTrace("onRequestOnlineProcess");
    }

    /**
     * sendPayment calls this with false and the transaction on a reversal, with true and the
     * transaction on approval, and with false and null on a server error; subclasses forward it to
     * the reader.
     */
    @CallSuper
    protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        Logger.logDebug(TAG, "setOnlineProcessResult() called with: approved = [" + approved + "], onlineResult = [" + onlineResult + "]");
        addToStackTrace("setOnlineProcessResult: " + approved);
    }

    @CallSuper
    protected void onReturnBatchData(String tlv) {
        Logger.logDebug(TAG, "onReturnBatchData() called");
        addToStackTrace("onReturnBatchData");
        // Batch data ends the wait for the online result, so later server answers no longer go
        // through setOnlineProcessResult.
        isWaitingForOnlineResult = false;
    }

    public void onReturnTransactionResult() {
    }

    public void onError() {
    }

    public void onReturnReversalData() {
    }

    @CallSuper
    public void setEnergyMode(EnergyMode energyMode) {
        Logger.logDebug(TAG, "setEnergyMode() called with: energyMode = [" + energyMode + "]");
    }

    /**
     * The base version only logs; readers that support updates override it.
     */
    public void updateReader(String fileName, String filePath, UpdateReaderListener listener) {
        Logger.logDebug(TAG, "updateReader() called with: fileName = [" + fileName + "], filePath = [" + filePath + "], listener = [" + listener + "]");
    }

    public void startAutoconfig() {
        Logger.logDebug(TAG, "startAutoconfig() called");
    }

    public void cancelAutoconfig() {
        Logger.logDebug(TAG, "cancelAutoconfig() called");
    }

    // </editor-fold>

    // <editor-fold desc="Public Methods">

    public ReaderListener getReaderListener() {
        return readerListener;
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    public void setAdditionalData(HashMap<String, Object> additionalData) {
        this.additionalData = additionalData;
    }

    // </editor-fold>

    // <editor-fold desc="Protected Methods">
    protected final void prepareOperation(Hashtable<String, String> values) {
        // Copies a prebuilt map of emv_ and msr_ values into the card, so a missing key stores
        // null. Amount, reference and affiliation come from startTransaction, as in the other
        // handlers.
        Logger.logDebug(TAG, "prepareOperation() with: value keys = [" + values.keySet() + "]");
        operation.getCard().setData(values.get("emv_tlv"));
        operation.getCard().setCardHolderName(values.get("emv_name"));
        operation.getCard().setCardMonth(values.get("emv_month"));
        operation.getCard().setCardYear(values.get("emv_year"));
        operation.getCard().setCardNumber(values.get("emv_card_number"));
        operation.getCard().setEmvFlag(values.get("emv_flag"));
        operation.getCard().setMsrFlag(values.get("msr_flag"));
        operation.getCard().setMsr1(values.get("emv_track1"));
        operation.getCard().setMsr2(values.get("emv_track2"));
        operation.getCard().setMsr3(values.get("emv_track3"));
        operation.getCard().setAffiliation(affiliation);
        operation.setAmount(String.valueOf(amount));
        operation.setReference(reference);
    }

    /**
     * Asks for the card security code in a dialog that cannot be dismissed by tapping outside.
     * Accept encrypts the entry, stores it on the card and continues with validateMonths 1400 ms
     * later; Cancel cancels the whole payment through the SDK singleton. The dialog is kept in
     * amexDialog so onPaymentError can close it.
     */
    protected void setAmexCvvPopUp() {
        Logger.logDebug(TAG, "setAmexCvvPopUp() called");
        addToStackTrace("setAmexCvvPopUp");

        // The listener hears ON_CVV_REQUEST first, unless a payment error was already recorded, in
        // which case onUpdateMessage drops it.
        onUpdateMessage(Status.ON_CVV_REQUEST, null);

        // Inflating through the activity's inflater requires context to be an AppCompatActivity.
        View container = ((AppCompatActivity) context).getLayoutInflater().inflate(R.layout.view_amex_pop_up, null);
        final EditText txtCv = container.findViewById(R.id.txt_cv);
        txtCv.getBackground().setColorFilter(context.getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_ATOP);
        txtCv.setTextColor(context.getResources().getColor(android.R.color.black));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(Definitions.Companion.ACCEPT(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Marks the end of the CVV wait; getTransactionTimeSpent leaves out the
                        // span from the request to this moment when cvvRequested is set.
                        setCIVAuthTime();
                        onUpdateMessage(Status.ON_CVV_PROCESSING, null);
                        try {
                            dialog.dismiss();
                            onUpdateMessage(Status.ON_CARD_STARTED, null);
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(txtCv.getWindowToken(), 0);
                            // cp holds the encryption of a fixed constant and cv that of the typed
                            // digits, both using the debug-mode flag; only cv is stored on the
                            // card. An exception here is only logged, and the flow stops before
                            // validateMonths is posted.
                            cp = Utilities.encrypt(Definitions.Companion._00000().getBytes(),isInDebugMode);
                            cv = Utilities.encrypt(txtCv.getText().toString().getBytes(),isInDebugMode);
                            operation.getCard().setCardSecurityCode(cv);
                            // validateMonths runs 1400 ms later on the main thread, after the
                            // dialog and keyboard are gone.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    validateMonths();
                                }
                            }, 1400);
                        } catch (Exception ex) {
                            Logger.logError(ex);
                        }
                    }
                })
                .setNegativeButton(Definitions.Companion.CANCEL(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtCv.getWindowToken(), 0);
                        // Cancel hides the keyboard and asks the SDK singleton to cancel the
                        // payment; no months or payment step follows.
                        SrPagoTP.getInstance().cancelPayment();
                        dialog.dismiss();
                    }
                });
        // Set before the dialog is shown, so getTransactionTimeSpent uses the CVV-aware formula
        // for this payment.
        cvvRequested = true;
        setCIVRequestTime();
        amexDialog = builder.create();
        amexDialog.show();
        // AlertDialog buttons exist only after show(), so styling and disabling happen here.
        final Button btnNegative = amexDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(Color.BLACK);
        final Button btnPositive = amexDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.LTGRAY);
        btnPositive.setEnabled(false);
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable s) {
                // Accept is enabled only with exactly four characters; three or five keep it grey
                // and disabled.
                if (txtCv.length() == 4) {
                    btnPositive.setEnabled(true);
                    btnPositive.setTextColor(Color.rgb(49, 172, 127));
                } else {
                    btnPositive.setTextColor(Color.LTGRAY);
                    btnPositive.setEnabled(false);
                }

            }
        };

        txtCv.addTextChangedListener(textWatcher);
    }

    //Customized Version of validate months to support MSI
    protected void validateMonths() {
        // Chooses between an installment lookup and paying at once. The pre-tip amount is compared
        // with msiMinAmount: with the default 500, 499.99 goes straight to onMonthsSelected(0),
        // while 500 asks AccountRepository whether installments are allowed.
        Logger.logDebug(TAG, "validateMonths() called");
        addToStackTrace("validateMonths");

        if (amount >= msiMinAmount) {
            final Consumer<ArrayList<MSI>> consumer = new Consumer<ArrayList<MSI>>() {
                @Override
                public void accept(ArrayList<MSI> msiList) {
                    // A non-empty allowed list continues to the promotion query; an empty one pays
                    // without installments.
                    if (!msiList.isEmpty()) {
                        proceedWithMSI();
                    } else {
                        // Stamped on every path that skips the picker, since
                        // getTransactionTimeSpent ends the card-reading span at this time.
                        timeAtMSIRequest = System.currentTimeMillis();
                        onMonthsSelected(0);
                    }
                }
            };
            AccountRepository.Companion.getAllowedMSI(context, consumer);
        } else {
            timeAtMSIRequest = System.currentTimeMillis();
            onMonthsSelected(0);
        }
    }

    private void proceedWithMSI() {
        // Fetches installment promotions for the first six characters of the card number and the
        // formatted total with tip, then builds the options for requestMonths. If cancelOperation
        // is set, it reports TRANSACTION_INTERRUPTED instead.
        if (!cancelOperation) {
            repository.getPartialPaymentPromotions(
                    new RepositoryListener<PartialPaymentPromotion>() {
                        @Override
                        public void onSuccess(PartialPaymentPromotion partialPaymentPromotion) {
                            // A null answer, a null list or an empty list pays at once with 0
                            // months.
                            if (partialPaymentPromotion == null || partialPaymentPromotion.getPromotions() == null || partialPaymentPromotion.getPromotions().size() <= 0) {
                                onMonthsSelected(0);
                            } else {
                                ArrayList<PaymentMonth> paymentMonths = new ArrayList<>();

                                // Every option carries the same raw total: amount 1000 and tip 50
                                // give getFinalAmount(true) = 1050.00, parsed to 1050.0.
                                double finalRaw = Double.parseDouble(getFinalAmount(true));
                                for (Promotion promotion : partialPaymentPromotion.getPromotions()) {
                                    // The promotion amount becomes the per-month figure and its
                                    // rate the commission; this local shadows the amount field.
                                    double amount = Double.parseDouble(promotion.getAmount());

                                    PaymentMonth paymentMonth = new PaymentMonth();
                                    paymentMonth.setMonths(promotion.getMonths());
                                    paymentMonth.setCommission(promotion.getRate());
                                    paymentMonth.setPerMonth(amount);
                                    paymentMonth.setRaw(finalRaw);
                                    paymentMonths.add(paymentMonth);
                                }
                                // A cash entry adds one more option with 0 months and the cash
                                // variable rate as its commission, so the list then has one entry
                                // more than there are promotions.
                                if (partialPaymentPromotion.getCash() != null) {
                                    String commission = partialPaymentPromotion.getCash().getVariable();
                                    PaymentMonth paymentMonth = new PaymentMonth();
                                    paymentMonth.setCommission(Double.parseDouble(commission));
                                    paymentMonth.setRaw(finalRaw);
                                    paymentMonth.setMonths(0);
                                    paymentMonths.add(paymentMonth);

                                }
                                Logger.logDebug(TAG, "getPartialPaymentPromotions.onSuccess() called with: months = [" + months + "]");
                                requestMonths(paymentMonths);
                            }
                        }

                        @Override
                        public void onError(@NonNull String code, String reason) {
                            Logger.logDebug(TAG, "getPartialPaymentPromotions.onError() called with: error = [" + reason + "]");
                            NewRelicReport.addToStackTrace("getPartialPaymentPromotions.onError");
                            newRelicReport.put("status", code);
                            newRelicReport.put("makePaymentFailReason", reason);
                            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                            // A string error ends the payment with Error.UNKNOWN after the failure
                            // is reported.
                            onPaymentError(Error.UNKNOWN, reason);
                        }

                        @Override
                        public void onError(CardPaymentError rs) {

                        }
                    }, operation.getCard().getCardNumber().substring(0, 6), getFinalAmount(true)
            );
        } else {
            // Uses the same report keys as a server failure, so cancellations appear among the
            // transaction events.
            newRelicReport.put("status", "TRANSACTION_INTERRUPTED");
            newRelicReport.put("makePaymentFailReason", context.getString(R.string.transaction_interrupted));
            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
            onPaymentError(Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
        }
    }

    private void requestMonths(ArrayList<PaymentMonth> availableMonths) {
        // Publishes the options and records the request time. A single option skips the picker and
        // proceeds with 0 months; otherwise MonthsFragment goes to the listener and the payment
        // waits until onMonthsSelected is called.
        Logger.logDebug(TAG, "requestMonths() called with: availableMonths = " + availableMonths);
        addToStackTrace("requestMonths:" + availableMonths);
        this.availableMonths = availableMonths;
        onUpdateMessage(Status.ON_REQUEST_MONTHS, null);
        if (availableMonths.size() == 1) {
            onMonthsSelected(0);
        } else {
            paymentListener.onUpdateMessage(Status.ON_REQUEST_MONTHS, MonthsFragment.Companion.newInstance(availableMonths));
        }
        // getTransactionTimeSpent ends the card-reading span at this stamp.
        timeAtMSIRequest = System.currentTimeMillis();
    }

    //Customized Customized Version of MSI select method
    public void onMonthsSelected(int months) {
        // Takes the chosen installment count, or 0 when none apply. It adds months, card type and
        // the matching option's commission to the report, shows the processing screen, then sends
        // the payment.
        Logger.logDebug(TAG, "onMonthsSelected() called with: months = [" + months + "]");
        addToStackTrace("onMonthsSelected: " + months);
        this.months = months;
        String cardType = operation.getCard().getType();
        newRelicReport.put("msi", months);
        newRelicReport.put("cardType", cardType);
        // Only the first option whose months match supplies the commission; choosing 0 matches the
        // cash entry unless a promotion with 0 months comes first. The list is then cleared, so a
        // later call adds no stale commission.
        if (availableMonths != null && availableMonths.size() > 0) {
            for (int i = 0; i < availableMonths.size(); i++) {
                PaymentMonth paymentMonth = availableMonths.get(i);
                if (paymentMonth.getMonths() == months) {
                    newRelicReport.put("commission", (float) paymentMonth.getCommission());
                    break;
                }

            }
            availableMonths = null;

        }

        // runOnUiThread runs the update at once on the UI thread or posts it there; any exception
        // is only logged and sendPayment still runs.
        try {
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (LoadingFragment.Companion.isShowing()) {
                        LoadingFragment.Companion.getInstance().updateTexts("Procesando pago\u2026", "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                    } else {
                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Procesando pago\u2026", "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                        paymentListener.onUpdateMessage(Status.ON_MONTH_SELECTED, loadingFragment);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logError(e);
        }

        sendPayment();
    }

    public final int getMonths() {
        return months;
    }

    // <editor-fold desc="Backend Sender">
    protected void sendPayment() {
        // Posts the charge through Repository with the card, the total with tip, the tip,
        // reference, months, PIN flag, currency and token. The outcome decides the next step: a
        // reversal, a result for the reader, the signature step, or a CARD_DECLINED error one
        // second later.
        Logger.logDebug(TAG, "sendPayment() called with: paymentListener = [" + paymentListener + "]");
        addToStackTrace("sendPayment");

        try {
            // Only a loading screen that is already visible is updated; none is created here.
            if (LoadingFragment.Companion.isShowing()) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
                            @Override
                            public void run() {

                                LoadingFragment fragment = LoadingFragment.Companion.getInstance();
                                fragment.updateTexts("Procesando pago\u2026", "No retires la tarjeta", LoadingFragment.LoadingState.LOADING);
                                paymentListener.onUpdateMessage(Status.ON_PAYMENT_SENT, fragment);
                            }
                        });
            }


        } catch (Exception ex) {
            Logger.logError(ex);
        }

        // Start of the server-wait span used by getTransactionTimeSpent.
        timeAtSendPayment = System.currentTimeMillis();

        if (!cancelOperation) {
            paymentServerErrorEncountered = false;

            // The tip is sent as String.valueOf(double), e.g. 15.5 as 15.5, while the total uses
            // the two-decimal form from getFinalAmount, e.g. 115.50.
            repository.sendTpPayment(new RepositoryListener<CardPaymentResult>() {
                @Override
                public void onSuccess(CardPaymentResult cardPaymentResult) {
                    Logger.logDebug(TAG, "sendTpPayment.onSuccess() called with: cardPaymentResult = [" + cardPaymentResult + "]");
                    NewRelicReport.addToStackTrace("sendTpPayment.onSuccess");

                    // Copies receipt fields into a new transaction; receipt, reference, total, tip
                    // and card must all be non-null for this to complete.
                    SrPagoTransaction transaction = new SrPagoTransaction();
                    Receipt receipt = cardPaymentResult.getReceipt();
                    Reference reference = receipt.getReference();
                    Total charge = receipt.getTotal();
                    Total tip = receipt.getTip();
                    sr.pago.sdk.model.dto.Card card = receipt.getCard();
                    transaction.setResponseEMV(cardPaymentResult.getEmvResponse());
                    transaction.setIssuerScriptData(cardPaymentResult.getIssuerScriptData());
                    transaction.setTag8a(cardPaymentResult.getTag8a());
                    transaction.setToken(cardPaymentResult.getToken());
                    transaction.setMethod(cardPaymentResult.getMethod());
                    transaction.setCardType(cardPaymentResult.getCardType());
                    transaction.setCryptogramType(cardPaymentResult.getCryptogramType());
                    transaction.setCryptogramValue(cardPaymentResult.getCryptogramValue());
                    transaction.setAuthorizationCode(cardPaymentResult.getAutorizationCode());
                    transaction.setAffiliation(receipt.getAffiliation());
                    transaction.setCardNumber(card.getNumber());
                    transaction.setTransactionId(receipt.getTransaction());
                    transaction.setPaymentMethod(receipt.getStatus());
                    transaction.setReference(reference.getDescription());
                    transaction.setCardHolderName(card.getHolderName());
                    transaction.setCardLabel(card.getLabel());
                    transaction.setCurrency(charge.getCurrency());
                    transaction.setArqc(receipt.getARQC());
                    transaction.setAid(receipt.getAID());
                    transaction.setOperator(receipt.getTransactionType());
                    transaction.setHasDevolution(receipt.isHasDevolution());
                    // An amount or tip that is not numeric is skipped and left unset on the
                    // transaction; a timestamp that does not parse is skipped the same way.
                    try {
                        transaction.setAmount(Double.parseDouble(charge.getAmount()));
                        transaction.setTip(Double.parseDouble(tip.getAmount()));
                    } catch (NumberFormatException ignore) {

                    }
                    try {
                        Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(receipt.getTimestamp());
                        transaction.setTimestamp(date);
                    } catch (ParseException ignore) {

                    }
                    Global.getInstance().holder = card.getLabel();
                    // These keys store the token and transaction id that openSignature later reads
                    // back for the signature screen.
                    Global.setStringKey(context, "transactionToken", cardPaymentResult.getToken());
                    Global.setStringKey(context, "externalTransaction", receipt.getTransaction());
                    Global.setStringKey(context, "emv", cardPaymentResult.getEmvResponse());
                    srPagoTransaction = transaction;
                    // Three branches follow approval: reversal; a chip read that is waiting for
                    // the online result, which the reader then continues; or a swipe, which goes
                    // to validatePaymentDocuments. A chip read with no result awaited takes
                    // neither of the last two steps here.
                    if (reverseOperation) {
                        if (isWaitingForOnlineResult) setOnlineProcessResult(false, srPagoTransaction);
                        reverseOperation(srPagoTransaction.getTransactionId());
                    } else {
                        isReading = false;
                        transactionApproved = true;
                        if (isWaitingForOnlineResult) {
                            setOnlineProcessResult(true, srPagoTransaction);
                        } else if (operation.getCard().getMsrFlag().equals(Definitions.Companion.TRUE())) {
                            validatePaymentDocuments();
                        }
                    }
                }

                @Override
                public void onError(@NonNull String code, String reason) {
                    Logger.logDebug(TAG, "sendTpPayment.onError() called with: code = [" + code + "], reason = [" + reason + "]");
                    // Both error callbacks follow the same order: mark the failure, tell a waiting
                    // reader it was declined, report it, then raise CARD_DECLINED.
                    transactionApproved = false;
                    try {
                        NewRelicReport.addToStackTrace("sendPayment.onError -> code: " + code + " error: " + reason);
                    } catch (NullPointerException ex) {
                        NewRelicReport.addToStackTrace("sendPayment.onError: " + code);
                    }
                    paymentServerErrorEncountered = true;
                    isReading = false;
                    if (isWaitingForOnlineResult) setOnlineProcessResult(false, null);
                    newRelicReport.put("status", code);
                    newRelicReport.put("makePaymentFailReason", reason);
                    NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                    // onPaymentError runs 1000 ms later on the main thread, and does nothing if
                    // the status is ON_TRANSACTION_CANCELED by then.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(Error.CARD_DECLINED, reason);
                        }
                    }, 1000);


                }

                @Override
                public void onError(CardPaymentError rs) {
                    Logger.logDebug(TAG, "onError() with: rs = [" + rs.toString() + "]");

                    transactionError = rs;
                    transactionApproved = false;
                    try {
                        NewRelicReport.addToStackTrace("sendPayment.onError -> Error: " + rs.toString());
                    } catch (NullPointerException ex) {
                        NewRelicReport.addToStackTrace("sendPayment.onError: " + "-> Failed to print error");
                    }

                    paymentServerErrorEncountered = true;
                    isReading = false;
                    if (isWaitingForOnlineResult) setOnlineProcessResult(false, null);
                    String errorDetails = "";

                    // The detail message is preferred; without a detail, the error description is
                    // used.
                    if (rs.getError().getDetail() != null) {
                        errorDetails = rs.getError().getDetail().getMessage();
                    } else {
                        errorDetails = rs.getError().getDescription();
                    }


                    newRelicReport.put("status", rs.getError().getCode());
                    newRelicReport.put("makePaymentFailReason", errorDetails);
                    NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
                    final String finalErrorDetails = errorDetails;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(Error.CARD_DECLINED, finalErrorDetails);
                        }
                    }, 1000);
                }
            }, readerInfo, operation.getCard(), getFinalAmount(true), String.valueOf(tip), reference, months, pinTransaction, currencyChars, paymentToken);
        } else {
            // Cancelled before sending, so no payment request is made.
            newRelicReport.put("status", "TRANSACTION_INTERRUPTED");
            newRelicReport.put("makePaymentFailReason", context.getString(R.string.transaction_interrupted));
            NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
            onPaymentError(Error.TRANSACTION_INTERRUPTED, context.getString(R.string.transaction_interrupted));
        }
    }

    /**
     * Ends a swiped payment. Without PIN it opens the signature screen; with PIN it calls the
     * static signature listener with an empty string, which adds no document and reports success.
     * The success report is sent right after, before any signature is drawn.
     */
    protected void validatePaymentDocuments() {
        Logger.logDebug(TAG, "validatePaymentDocuments() called");
        addToStackTrace("validatePaymentDocuments -> overridden");
        if(!pinTransaction){
            onUpdateMessage(Status.ON_REQUEST_SIGNATURE, null);
            openSignature();
        } else {
            onSignatureCompleteListener.onSignatureProcessComplete("");
        }
        sendSuccessMetrics();
    }

    /**
     * Asks the server to reverse the given transaction; both outcomes are only logged and the
     * payment listener gets no callback.
     */
    protected void reverseOperation(String transactionId) {
        Logger.logDebug(TAG, "reverseOperation() called with: transactionId = [" + transactionId + "]");
        addToStackTrace("reverseOperation: " + transactionId);
        repository.reverseTpPayment(new RepositoryListener() {
            @Override
            public void onSuccess(@Nullable Object o) {
                Logger.logDebug(TAG, "reverseTpPayment.onSuccess() called");
            }

            @Override
            public void onError(@NonNull String code, String reason) {
                Logger.logDebug(TAG, "reverseTpPayment.onError() called with: code = [" + code + "], reason = [" + reason + "]");
                NewRelicReport.addToStackTrace("CancelOperationListener.onError: " + code);
            }

            public void onError(CardPaymentError rs) {

            }
        }, transactionId);
    }

    /**
     * Needs srPagoTransaction from a successful sendPayment, since its amount is read without a
     * null check. The tip extra is added only for a tip above zero, and any bundle from
     * getSignatureViewCustomAttributes is merged into the extras.
     */
    private void openSignature() {
        Logger.logDebug(TAG, "openSignature() called");
        addToStackTrace("openSignature");
        if (context != null) {
            Intent intent = new Intent(context, SignatureActivity.class);
            String transToken = Global.getStringKey(context, "transactionToken");
            String transExt = Global.getStringKey(context, "externalTransaction");
            intent.putExtra("SIGNATURE_FOR_PAYMENT", true);
            intent.putExtra("SIGNATURE_TRANSACTION_TOKEN_KEY", transToken);
            intent.putExtra("SIGNATURE_TRANSACTION_EXT_KEY", transExt);
            intent.putExtra("SIGNATURE_TRANSACTION_AMOUNT_KEY", String.valueOf(srPagoTransaction.getAmount()));
            if (srPagoTransaction.getTip() > 0) {
                intent.putExtra("SIGNATURE_TRANSACTION_TIP_KEY", String.valueOf(srPagoTransaction.getTip()));
            }
            Bundle bundle = paymentListener.getSignatureViewCustomAttributes();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Completes the payment when the signature step ends. A non-empty Base64 image becomes a type
     * 5 document in the shared list; null or empty adds nothing, and onPaymentSuccess still runs.
     */
    public static OnSignatureCompleteListener onSignatureCompleteListener = new OnSignatureCompleteListener() {
        @Override
        public void onSignatureProcessComplete(String signatureBase64) {
            Logger.logDebug(TAG, "onSignatureProcessComplete() with: signatureBase64 = [" + signatureBase64 + "]");
            if (signatureBase64 != null && !signatureBase64.isEmpty()) {
                onUpdateMessage(Status.ON_SIGNATURE_COMPLETE, null);
                SPTransactionDocument signatureDocument = new SPTransactionDocument();
                signatureDocument.setType(5);
                signatureDocument.setDocumentDescription("Digital Signature");
                signatureDocument.setImage(signatureBase64);
                // Created on first use, since prepareTransaction sets the list to null.
                if (documents == null) documents = new ArrayList<SPTransactionDocument>();
                documents.add(signatureDocument);
            }
            onPaymentSuccess();
        }
    };

    /**
     * Adds the tip and formats with a dot and two decimals, dropping the dot when withSeparator is
     * false: amount 100 and tip 15.5 give 115.50, or 11550. The pattern has no grouping, so no
     * comma appears, and a total below 1 has no leading zero: 0.5 gives .50, or 50.
     */
    protected String getFinalAmount(boolean withSeparator) {
        double amountWithTip = amount + tip;
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(',');
        DecimalFormat df = new DecimalFormat("#.00");
        df.setDecimalFormatSymbols(dfs);
        String formatted = df.format(amountWithTip);
        if (!withSeparator) formatted = formatted.replace(".", "");
        return formatted;
    }

    /**
     * Caches a server timestamp in yyyyMMddHHmmss form; requestServerTime uses it once and then
     * clears it.
     */
    public void saveServerTimeResponse(String timestamp) {
        serverTime = timestamp;
    }

    /**
     * Delivers the time to setServerTime in the caller's pattern. A cached value is used first;
     * otherwise the server is asked. A parse failure, a null value or a server error falls back to
     * the device clock.
     */
    protected void requestServerTime(final String format) {
        Logger.logDebug(TAG, "requestServerTime() with: format = [" + format + "]");
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        if (!serverTime.isEmpty()) {
            try {
                Date date = formatter.parse(serverTime);
                NewRelicReport.setServerDate(date);
                setServerTime(new SimpleDateFormat(format, Locale.US).format(date));
            } catch (NullPointerException | ParseException e) {
                e.printStackTrace();
                setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
            } finally {
                // Cleared in finally, so the cached value is used only once even when parsing
                // fails.
                serverTime = "";
            }
        } else {
            repository.getServerTIme(new RepositoryListener<ServerTime>() {
                @Override
                public void onSuccess(@Nullable ServerTime serverTime) {
                    try {
                        Date date = formatter.parse(serverTime.getCurrentDate());
                        NewRelicReport.setServerDate(date);
                        setServerTime(new SimpleDateFormat(format, Locale.US).format(date));
                    } catch (NullPointerException | ParseException e) {
                        e.printStackTrace();
                        setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
                    }
                }

                @Override
                public void onError(@NonNull String status, String message) {
                    setServerTime(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
                }

                public void onError(CardPaymentError rs) {

                }
            });
        }
    }
    // </editor-fold>

    // <editor-fold desc="Private Methods">

    private String getFormattedNumber(int number) {
        // Numbers below 10, negatives included, go through the FORMATTED_NUMBER pattern; larger
        // ones become plain decimals.
        Logger.logDebug(TAG, "getFormattedNumber");
        if (number < 10) {
            return String.format(Definitions.Companion.FORMATTED_NUMBER(), number);
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Keeps the last two characters, so 123 gives 23. A one-digit value throws, because the
     * substring start is negative.
     */
    private String getFormattedYear(int year) {
        Logger.logDebug(TAG, "getFormattedYear");
        return String.valueOf(year).substring(String.valueOf(year).length() - 2);
    }
    // </editor-fold>

    // <editor-fold desc="Getters/Setters">
    public SrPagoDefinitions.Status getLastKnownStatus() {
        return lastKnownStatus;
    }

    /**
     * Null when no signature was added, because prepareTransaction clears the list.
     */
    public java.util.List<SPTransactionDocument> getDocuments() {
        return documents;
    }

    public SrPagoTransaction getSrPagoTransaction() {
        return srPagoTransaction;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    // </editor-fold>

    // <editor-fold desc="Status Listener">
    protected static void onUpdateMessage(Status status, Fragment fragment) {
        // Once ON_PAYMENT_ERROR is recorded, every later status is dropped until
        // prepareTransaction, cancelTransaction or onPaymentSuccess changes it, so a late step
        // cannot replace the error screen. Without a fragment, a loading fragment titled with the
        // status name is sent.
        if (lastKnownStatus != Status.ON_PAYMENT_ERROR) {
            lastKnownStatus = status;
            if (paymentListener != null) {
                if (fragment == null) {
                    LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance(status.name(), "", LoadingFragment.LoadingState.LOADING);
                    paymentListener.onUpdateMessage(status, loadingFragment);
                } else {
                    paymentListener.onUpdateMessage(status, fragment);
                }
            }
        }
    }

    /**
     * Ignored while the last status is ON_TRANSACTION_CANCELED. Otherwise it closes the CVV
     * dialog, records the error status and message, and with a non-empty message shows the failure
     * screen and notifies the listener 1000 ms later; a null or empty message notifies at once
     * with no screen.
     */
    public void onPaymentError(Error error, String message) {
        if (lastKnownStatus != Status.ON_TRANSACTION_CANCELED) {
            closeAmexCvvDialog();
            lastKnownStatus = Status.ON_PAYMENT_ERROR;
            errorMessage = message;
            if (paymentListener != null) {
                if (message != null && !message.isEmpty()) {
                    if (LoadingFragment.Companion.isShowing()) {
                        LoadingFragment.Companion.getInstance().updateTexts("Error al realizar el pago", message, LoadingFragment.LoadingState.FAILURE);

                    } else {
                        LoadingFragment loadingFragment = LoadingFragment.Companion.newInstance("Error al realizar el pago", message, LoadingFragment.LoadingState.FAILURE);
                        paymentListener.onUpdateMessage(lastKnownStatus, loadingFragment);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            paymentListener.onPaymentError(error, message);
                        }
                    }, 1000);
                } else {
                    paymentListener.onPaymentError(error, message);
                }
            }
        }
    }

    /**
     * Dismisses the CVV dialog if one is open and forgets it, so a second call does nothing.
     */
    private void closeAmexCvvDialog() {
        if (amexDialog != null) {
            amexDialog.dismiss();
            amexDialog = null;
        }
    }

    protected static void onPaymentSuccess() {
        lastKnownStatus = Status.ON_PAYMENT_SUCCESS;
        // documents is null when no signature was captured, and the listener receives it as is.
        if (paymentListener != null) paymentListener.onPaymentSuccess(srPagoTransaction, documents);
    }
    // </editor-fold>

    // <editor-fold desc="Context Related">
    public void setContext(@NonNull Context context) {
        // Repository and context are replaced together, so server calls use the same context as
        // the dialogs.
        repository = new Repository(context);
        this.context = context;
    }
    // </editor-fold>

    // <editor-fold desc="Metrics Module">
    protected static HashMap<String, Object> newRelicReport = new HashMap<>();
    /**
     * Millisecond stamps for the timing formula; a stamp that was never set stays 0 and enters the
     * sum as 0.
     */
    private long timeAtPaymentStart;
    private long timeAtMSIRequest;
    private long timeAtSendPayment;
    private long timeAtCIVRequest;
    private long timeAtCIVAuth;

    /**
     * Sends the report with status SUCCESS and the computed duration in seconds.
     */
    private final void sendSuccessMetrics() {
        Logger.logDebug(TAG, "sendSuccessMetrics() called");
        newRelicReport.put("status", "SUCCESS");
        newRelicReport.put("transactionTime", getTransactionTimeSpent());
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
    }

    protected final void sendErrorMetrics(String error, String message) {
        Logger.logDebug(TAG, "sendErrorMetrics() called with: error = [" + error + "], message = [" + message + "]");
        newRelicReport.put("status", error);
        newRelicReport.put("makePaymentFailReason", message);
        NewRelicReport.sendRestReport(context, NewRelicReport.EventType.Transactions, newRelicReport);
    }

    /**
     * Records the payment values as floats along with the last known location; without a location
     * both coordinates are stored as Unavailable.
     */
    protected final void setPaymentMetrics(double total, double amount, double tip, String reference, String currency) {
        Logger.logDebug(TAG, "setPaymentMetrics() called with: total = [" + total + "], amount = [" + amount + "], tip = [" + tip + "], reference = [" + reference + "], currency = [" + currency + "]");
        newRelicReport.put("total", (float) total);
        newRelicReport.put("amount", (float) amount);
        newRelicReport.put("tip", (float) tip);
        newRelicReport.put("reference", reference);
        newRelicReport.put("currency", currency);
        Location location = LocationService.Companion.getLastKnownLocation();
        if (location != null) {
            newRelicReport.put("latitude", String.valueOf(location.getLatitude()));
            newRelicReport.put("longitude", String.valueOf(location.getLongitude()));
        } else {
            newRelicReport.put("latitude", "Unavailable");
            newRelicReport.put("longitude", "Unavailable");
        }
    }

    /**
     * Adds the subclass's reader type name to the reader metrics.
     */
    protected final void setReadersMetrics(String batteryLevel, String serialID, String deviceFirmware, String deviceHV, String extraInfo) {
        NewRelicReport.setReadersMetrics(batteryLevel, serialID, deviceFirmware, deviceHV, extraInfo, getReaderType().name());
    }

    /**
     * Each call adds the line to the NewRelicReport trace and logs it under the SDK-TP tag.
     */
    protected final void addToStackTrace(@NonNull String stackTraceLine) {
        NewRelicReport.addToStackTrace(stackTraceLine);
        Logger.logInfo(TAG_INFO,stackTraceLine);
    }

    /**
     * Each subclass names its reader type, which setReadersMetrics sends with the metrics.
     */
    @NonNull
    protected abstract SrPagoDefinitions.Reader getReaderType();

    //Methods to calculate total interface time

    protected final void setPaymentStartTime() {
        // Subclasses call this when card reading starts; it opens the span that
        // getTransactionTimeSpent measures.
        Logger.logDebug(TAG, "setPaymentStartTime() called");
        timeAtPaymentStart = System.currentTimeMillis();
    }

    protected final void setCIVRequestTime() {
        Logger.logDebug(TAG, "setCIVRequestTime() called");
        timeAtCIVRequest = System.currentTimeMillis();
    }

    protected final void setCIVAuthTime() {
        Logger.logDebug(TAG, "setCIVAuthTime() called");
        timeAtCIVAuth = System.currentTimeMillis();
    }

    protected final void setPaymentSentTime() {
        Logger.logDebug(TAG, "setPaymentSentTime() called");
        timeAtSendPayment = System.currentTimeMillis();
    }

    /**
     * Returns seconds: the time from send to now, plus the card-reading span that ends at the
     * months request. With PIN or CVV, the wait between the CVV request and its acceptance is left
     * out: start 0, CVV request 2000, accept 5000, months request 6000, send 7000 and now 9000
     * give 2000 + (1000 + 2000) = 5000 ms, or 5.0.
     */
    private float getTransactionTimeSpent() {
        long mSPaymentEnd = System.currentTimeMillis() - timeAtSendPayment;
        long mSPaymentStart = 0;

        if (pinTransaction || cvvRequested) {
            mSPaymentStart = (timeAtMSIRequest - timeAtCIVAuth) + (timeAtCIVRequest - timeAtPaymentStart);
        } else {
            mSPaymentStart = timeAtMSIRequest - timeAtPaymentStart;
        }
        long mSTotal = mSPaymentEnd + mSPaymentStart;
        return mSTotal / 1000f;
    }
    // </editor-fold>

    //Set flag to enable or disable special cards for payment
    public void setBandCardAllowed(boolean bandCardAllowed) {
        // Overrides the value loaded in the constructor; if the LiveData answer arrives later, it
        // replaces this one.
        isBandCardAllowed = bandCardAllowed;
    }

    //Set minimum amount for MSI
    public void setMinMSIAmount(double _minMSIAmount) {
        // Changes the threshold that validateMonths compares the pre-tip amount with.
        msiMinAmount = _minMSIAmount;
    }
}
