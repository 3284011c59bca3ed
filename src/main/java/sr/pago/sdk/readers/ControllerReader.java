/*
 * Turns the card reader controller's callbacks into BaseReader's shared flow. startReader either
 * re-reads the info, starts audio, or connects over Bluetooth, and each info answer builds a fresh
 * Reader. A payment runs startTransaction, checkCard, then onReturnCheckCardResult, which starts
 * EMV for a chip or handles a swipe. On the chip path the controller may ask for the amount,
 * terminal time, an application and a PIN before onRequestOnlineProcess hands off to the server.
 * setOnlineProcessResult answers the card and onReturnTransactionResult ends the read; isReading
 * decides whether an error fails the payment or only reaches the reader listener.
 */
package sr.pago.sdk.readers;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.cardreader.controller.CardReaderController;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;

import java.util.ArrayList;
import java.util.Hashtable;

import sr.pago.sdk.R;
import sr.pago.sdk.SrPagoTP;
import sr.pago.sdk.fragments.payment.AnimationType;
import sr.pago.sdk.fragments.payment.AppSelectBottomDialogFragment;
import sr.pago.sdk.fragments.payment.CardAnimationFragment;
import sr.pago.sdk.model.dto.Reader;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.utils.TlvUtilities;

/**
 * The QPOS and BBPOS readers, over the audio jack or Bluetooth, driven through their card reader
 * controller, whose callbacks arrive on the main thread and are this class's hooks. The brand and
 * the connection type go into the reader info as "brand" and "type".
 */
public abstract class ControllerReader extends BaseReader implements CardReaderController.Listener {

    /**
     * One controller per reader, created in the constructor with this object as its listener.
     */
    protected final CardReaderController controller;
    private final String brand;
    /**
     * True selects the audio jack: startReader calls startAudio, and the type reported is "audio"
     * instead of "bluetooth".
     */
    private final boolean audio;

    protected ControllerReader(Context context, String brand, boolean audio) {
        super(context);
        this.brand = brand;
        this.audio = audio;
        controller = new CardReaderController(this);
    }

    @Override
    public void startReader(Context context) {
        super.startReader(context);
        // When already connected, only the device info is requested again; no reconnection is
        // attempted.
        if (isReaderConnected) {
            getReaderInfo();
        } else if (audio) {
            controller.startAudio();
        } else {
            String address = SrPagoTP.getInstance().getReaderMAC(context);
            // An empty address and "pxlNull" (the preference never set) both mean no stored address.
            if (address.isEmpty() || address.equals("pxlNull")) {
                if (readerListener != null) readerListener.onError(SrPagoDefinitions.Error.NO_BLUETOOTH_ADDRESS);
                return;
            }
            // The outcome arrives later, through onDeviceConnected or onError.
            controller.connectBluetooth(address);
        }
    }

    @Override
    public void stopReader() {
        super.stopReader();
        controller.disconnect();
    }

    @Override
    public void getReaderInfo() {
        super.getReaderInfo();
        controller.getDeviceInfo();
    }

    @Override
    public void onDeviceConnected() {
        if (readerListener != null) readerListener.onReaderConnected();
        // Info is requested right after connecting, so readerInfo is built in handleDeviceInfo
        // before a payment starts.
        controller.getDeviceInfo();
    }

    @Override
    public void onDeviceDisconnected() {
        // With both flags cleared, a later onError reports COMMUNICATION_ERROR to the reader
        // listener instead of failing a payment.
        isReaderConnected = false;
        isReading = false;
        if (readerListener != null) readerListener.onReaderDisconnected();
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        handleDeviceInfo(deviceInfo, audio ? "audio" : "bluetooth");
    }

    @Override
    protected void handleDeviceInfo(Hashtable<String, String> deviceInfoData, String type) {
        // Written before super and the listener see the map, overwriting any "brand" or "type" the
        // reader itself sent.
        deviceInfoData.put("brand", brand);
        deviceInfoData.put("type", type);
        super.handleDeviceInfo(deviceInfoData, type);
        // A new Reader replaces the previous info instead of merging into it. Boolean.parseBoolean
        // gives false for a missing or non-"true" isCharging.
        readerInfo = new Reader();
        readerInfo.setBrand(brand);
        readerInfo.setType(type);
        readerInfo.setUid(deviceInfoData.get("uid"));
        readerInfo.setFirmwareVersion(deviceInfoData.get("firmwareVersion"));
        readerInfo.setHardwareVersion(deviceInfoData.get("hardwareVersion"));
        readerInfo.setBatteryPercentage(deviceInfoData.get("batteryPercentage"));
        readerInfo.setIsCharging(Boolean.parseBoolean(deviceInfoData.get("isCharging")));
        setReadersMetrics(deviceInfoData.get("batteryPercentage"), deviceInfoData.get("uid"),
                deviceInfoData.get("firmwareVersion"), deviceInfoData.get("hardwareVersion"),
                deviceInfoData.get("isCharging"));
        if (readerListener != null) readerListener.onReturnReaderInfo(deviceInfoData);
    }

    @Override
    public void startAutoconfig() {
        super.startAutoconfig();
        controller.startAudioAutoConfig();
    }

    @Override
    public void cancelAutoconfig() {
        super.cancelAutoconfig();
        controller.stopAudioAutoConfig();
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double percentage) {
        if (readerListener != null) readerListener.onAudioAutoConfigProgressUpdate(percentage);
    }

    /**
     * Once the audio is configured the reader is started again with it.
     */
    @Override
    public void onAudioAutoConfigCompleted() {
        if (readerListener != null) readerListener.onAudioAutoConfigCompleted();
        controller.startAudio();
    }

    @Override
    public void prepareTransaction() {
        super.prepareTransaction();
        // Clears a cancel left over from an earlier payment so it does not stop this one.
        cancelOperation = false;
    }

    @Override
    public void startTransaction(double amount, double tip, String reference, String affiliation, PaymentListener listener, String paymentToken) {
        super.startTransaction(amount, tip, reference, affiliation, listener, paymentToken);
        // This numeric currency code is sent with the amount in setAmount, so setAmount must not
        // run before startTransaction.
        currencyCode = "484";
        // Set before checkCard, so an error during the check fails the payment through
        // failPayment.
        isReading = true;
        checkCard();
    }

    @Override
    public void checkCard() {
        super.checkCard();
        controller.checkCard();
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
        // Both flags are cleared before cancelCheckCard, so an onError the cancel raises goes to
        // the reader listener, not to failPayment.
        cancelOperation = true;
        isReading = false;
        controller.cancelCheckCard();
    }

    @Override
    public void onWaitingForCard() {
        super.onWaitingForCard();
        onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING, CardAnimationFragment.newInstance(AnimationType.INSERTION));
    }

    @Override
    public void onReturnCheckCardResult(CardReaderController.CheckCardResult result, Hashtable<String, String> decodeData) {
        addToStackTrace("onReturnCheckCardResult: " + result);
        // Start time and payment metrics are recorded for every result, chip or swipe, before
        // branching.
        setPaymentStartTime();
        setPaymentMetrics(Double.parseDouble(getFinalAmount(true)), amount, tip, reference, currencyChars);
        onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, null);
        // A chip read only switches to EMV here; the rest arrives through the controller's request
        // callbacks.
        if (result == CardReaderController.CheckCardResult.ICC) {
            operation.getCard().setMethod(Card.CardMethod.CHIP);
            controller.startEmv();
            return;
        }
        String serviceCode = decodeData.get("serviceCode");
        // Disallowed swipes are checked first, so a chip card swiped while band cards are off gets
        // MSR_NOT_ALLOWED. Otherwise "201" fails by equality and "601" by its leading 6.
        if (!isBandCardAllowed) {
            failPayment(SrPagoDefinitions.Error.MSR_NOT_ALLOWED, context.getString(R.string.msr_not_allowed));
        } else if (serviceCode.equals(Definitions.Companion._221()) || serviceCode.equals("201") || serviceCode.startsWith("6")) {
            // Service codes of chip cards: these must be inserted instead of swiped
            failPayment(SrPagoDefinitions.Error.CARD_WITH_CHIP, context.getString(R.string.card_with_chip));
        } else {
            operation.getCard().setMethod(Card.CardMethod.SWIPE);
            // Must run before getType, which reads the card number that the MSR data provides.
            handleMsr(decodeData);
            // Amex swipes prompt for the CVV first; other brands go straight to the instalment
            // check.
            if (operation.getCard().getType().equals(Definitions.Companion.AMEX())) {
                setAmexCvvPopUp();
            } else {
                validateMonths();
            }
        }
    }

    /**
     * isReading is cleared first, so a second controller error after this one goes to the reader
     * listener rather than failing the payment twice.
     */
    private void failPayment(SrPagoDefinitions.Error error, String message) {
        isReading = false;
        sendErrorMetrics(error.name(), message);
        onPaymentError(error, message);
    }

    @Override
    public void onRequestSetAmount() {
        super.onRequestSetAmount();
        setAmount();
    }

    @Override
    public void setAmount() {
        // Sends the amount with the currencyCode set in startTransaction.
        controller.setAmount(getFinalAmount(false), currencyCode);
    }

    @Override
    public void onRequestTerminalTime() {
        super.onRequestTerminalTime();
        // The pattern asks for twelve digits, two each for year, month, day, hour, minute and
        // second. The answer comes back in setServerTime, which forwards it to the controller.
        requestServerTime("yyMMddHHmmss");
    }

    @Override
    public void setServerTime(String serverTime) {
        super.setServerTime(serverTime);
        controller.sendTerminalTime(serverTime);
    }

    /**
     * The cardholder picks one of the card's applications; closing the list cancels the payment.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> applications) {
        addToStackTrace("onRequestSelectApplication: " + applications);
        // The dialog shows amount plus tip. context must be an AppCompatActivity, or the cast
        // throws ClassCastException.
        AppSelectBottomDialogFragment.newInstance(amount + tip, applications, new AppSelectBottomDialogFragment.AppSelectorListener() {
            @Override
            public void onApplicationSelected(int application) {
                selectApplication(application);
            }

            @Override
            public void onCancelled() {
                // Cancels through the SDK singleton, which owns the whole payment, rather than
                // only this reader's read.
                SrPagoTP.getInstance().cancelPayment();
            }
        }).show(((AppCompatActivity) context).getSupportFragmentManager(), "AppSelectBottomDialogFragment");
    }

    public void selectApplication(int application) {
        addToStackTrace("selectApplication: " + application);
        controller.selectApplication(application);
    }

    /**
     * The PIN is typed on the reader; a PIN transaction needs no signature.
     */
    @Override
    public void onRequestPinEntry() {
        addToStackTrace("onRequestPinEntry");
        // Read in onRequestOnlineProcess to decide whether the CIV authorisation time is recorded.
        pinTransaction = true;
        setCIVRequestTime();
        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY, CardAnimationFragment.newInstance(AnimationType.PIN_REQUEST));
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        super.onRequestOnlineProcess();
        if (pinTransaction) setCIVAuthTime();
        // handleIcc takes the card data from the TLV before the online flag is set and the
        // instalment check starts.
        handleIcc(tlv);
        isWaitingForOnlineResult = true;
        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS, null);
        validateMonths();
    }

    /**
     * Answers the card with the authorisation response code (8A, "00" approved, "05" declined) and
     * the issuer authentication data (91) of the payment.
     */
    @Override
    protected void setOnlineProcessResult(boolean approved, SrPagoTransaction onlineResult) {
        super.setOnlineProcessResult(approved, onlineResult);
        // "3030" and "3035" are the ASCII bytes of "00" and "05". A declined card with no issuer
        // data sends exactly "8A023035".
        String tlv = "8A02" + (approved ? "3030" : "3035");
        if (onlineResult != null && onlineResult.getResponseEMV() != null && !onlineResult.getResponseEMV().isEmpty()) {
            // Tag 91 is appended as the tag, then the length TlvUtilities computes, then the
            // value, and only when the response EMV is present and non-empty.
            tlv += "91" + TlvUtilities.getContentLength(onlineResult.getResponseEMV()) + onlineResult.getResponseEMV();
        }
        controller.sendOnlineProcessResult(tlv);
    }

    /**
     * Public, as a controller callback.
     */
    @Override
    public void onReturnBatchData(String tlv) {
        super.onReturnBatchData(tlv);
    }

    /**
     * A declined card needs nothing more here: the payment error was already reported.
     */
    @Override
    public void onReturnTransactionResult(CardReaderController.TransactionResult result) {
        addToStackTrace("onReturnTransactionResult: " + result);
        // Cleared for every result, so later errors no longer fail this payment.
        isReading = false;
        if (result == CardReaderController.TransactionResult.APPROVED) {
            // Only APPROVED moves on to validatePaymentDocuments; any other result stops here.
            validatePaymentDocuments();
        }
    }

    @Override
    public void onError(CardReaderController.Error error) {
        addToStackTrace("onError: " + error);
        // Outside a read, every error is a communication error for the reader listener. During a
        // read, TIMEOUT means no card was detected, and any other error is a read failure.
        if (!isReading) {
            if (readerListener != null) readerListener.onError(SrPagoDefinitions.Error.COMMUNICATION_ERROR);
        } else if (error == CardReaderController.Error.TIMEOUT) {
            failPayment(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
        } else {
            failPayment(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
        }
    }
}
