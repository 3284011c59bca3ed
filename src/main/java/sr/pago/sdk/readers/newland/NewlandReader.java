/*
 * Runs a card payment on a Newland terminal by opening the swiper and the chip reader together and
 * passing whatever the card yields into the BaseReader flow. A swipe is parsed in getDataFromMSR
 * and finished through handleMsr and validateMonths. A chip read starts the SDK's EMV controller.
 * When the card asks to go online, emvControllerListener calls getDataFromICC and then blocks on
 * countDownLatch. It resumes when setOnlineProcessResult, cancelTransaction or an early exit in
 * getDataFromICC counts the latch down, and it then sends the second issuance. Most status and
 * error updates are posted to handler through runOnUiThread, and prepareTransaction clears
 * approved, the reverse and cancel flags and the previous transaction before a new payment.
 */
package sr.pago.sdk.readers.newland;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceDriver;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.SrPagoTransaction;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import sr.pago.sdk.R;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.object.Operation;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.pax.Utils.Convert;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.TlvUtilities;

/**
 * Subclasses must assign device before checkCard runs and must implement onReturnDeviceInfo. Every
 * hardware call in this class goes through device.getStandardModule.
 */
public abstract class NewlandReader extends BaseReader {

    private static final String TAG = "NewlandReader";

    DeviceDriver deviceDriver;
    /**
     * checkCard and handleCardEvent use this without a null check, while cancelTransaction skips
     * the device call when it is null.
     */
    protected Device device;
    /**
     * One-shot gate between the EMV callback thread and the online flow. getDataFromICC recreates
     * it for each chip read and onRequestOnline waits on it. With a count of one, any single
     * countDown lets the waiting thread continue.
     */
    protected CountDownLatch countDownLatch;
    /**
     * Online approval stored by setOnlineProcessResult. After the latch opens, it selects the
     * second-issuance response code, and onEmvFinished uses it to choose between completing and
     * reversing the payment.
     */
    private boolean approved;

    public NewlandReader(@NonNull Context context) {
        super(context);
        // A pool of ten worker threads for runInBackground. Daemon threads do not keep the process
        // alive, and minimum priority ranks them below the UI. The warning in newThread is logged
        // once for each thread the pool creates.
        backgroundExecutor = Executors.newFixedThreadPool(10, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Logger.logWarning(TAG, "newThread");
                Thread thread = new Thread(r, "Background executor service");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    protected void handleDeviceInfo(Hashtable<String, String> data, String type) {
        super.handleDeviceInfo(data, type);
        isReaderConnected = true;

        // data is changed in place, so the listener, the metrics call below and the caller's table
        // all see the added type and brand keys.
        data.put("type", type);
        data.put("brand", "Newland");

        if (readerListener != null) {
            readerListener.onReturnReaderInfo(data);
        }
        // Metrics are read by key. Any key the subclass did not fill comes back as null from
        // Hashtable.get.
        setReadersMetrics(data.get("batteryPercentage"), data.get("uid"),
                data.get("firmwareVersion"), data.get("hardwareVersion"),
                data.get("isCharging"));
    }

    @Override
    public void prepareTransaction() {
        super.prepareTransaction();
        // Clearing these flags means onEmvFinished and setOnlineProcessResult cannot act on an
        // approval or transaction left from an earlier payment.
        reverseOperation = false;
        cancelOperation = false;
        approved = false;
        srPagoTransaction = null;
        Global.clearPayment(context);
    }

    @Override
    public void startTransaction(double amountReceived, double tip, String reference, String affiliation, PaymentListener paymentListener, String paymentToken) {
        super.startTransaction(amountReceived, tip, reference, affiliation, paymentListener, paymentToken);
        // currencyChars is blanked here, so setPaymentMetrics in getDataFromICC reports an empty
        // currency unless it is set again before the chip read.
        this.currencyChars = "";
        checkCard();
    }

    @Override
    public void checkCard() {
        super.checkCard();
        CardReader cardReader = (CardReader) device.getStandardModule(ModuleType.COMMON_CARDREADER);
            OpenCardType[] openCardTypes = new OpenCardType[] { OpenCardType.SWIPER, OpenCardType.ICCARD };//要打开的读卡器
            // Opens both readers in one call so the customer can either swipe or insert. The
            // terminal shows the prompt and waits up to 30 seconds, and each resulting event is
            // routed to handleCardEvent.
            cardReader.openCardReader(openCardTypes, 30, TimeUnit.SECONDS, "\n  Inserta o desliza\n     una tarjeta", CardRule.ALLOW_LOWER ,new DeviceEventListener<OpenCardReaderEvent>() {
                @Override
                public void onEvent(OpenCardReaderEvent openCardReaderEvent, Handler handler) {
                    Logger.logDebug(TAG, "onEvent() with: openCardReaderEvent = [" + openCardReaderEvent + "], handler = [" + handler + "]");
                    handleCardEvent(openCardReaderEvent, handler);
                }

                // Returns the reader's handler field to the SDK. As a side effect, every request
                // for it posts ON_CARD_WAITING to the UI.
                public Handler getUIHandler() {
                    Logger.logWarning(TAG, "getUIHandler");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_WAITING, null);
                        }
                    });
                    return handler;
                }
            });
    }

    @Override
    public void cancelTransaction() {
        super.cancelTransaction();
        // Stops the device's current work and opens the latch. A thread blocked in onRequestOnline
        // then resumes and sends the second issuance with approved as it stands, which is false
        // after prepareTransaction unless an online result already arrived.
        if (device != null) device.cancelCurrentExecute();
        if (countDownLatch != null) countDownLatch.countDown();
        isReading = false;
    }

    /**
     * Maps the open-card-reader outcome to the next step. Success with opened readers starts a
     * swipe read or an EMV session, and success with none counts as a cancel. A failure becomes a
     * no-card or a read error, depending on the event name. Any exception from the reads or SDK
     * calls ends as CARD_READ.
     */
    private void handleCardEvent(OpenCardReaderEvent openCardReaderEvent, Handler handler) {
        try {
            if (openCardReaderEvent.isSuccess()) {
                ModuleType[] openedCardReaders = openCardReaderEvent.getOpenedCardReaders();
                if (openedCardReaders != null && openedCardReaders.length > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, null);
                        }
                    });
                    isReading = false;
                    // Each card event gets a fresh Operation, so card data from an earlier attempt
                    // is not reused. getDataFromMSR, handleMsr and getDataFromICC fill its Card.
                    operation = new Operation(context);
                    // Every opened reader in the array is handled in order. An event that listed
                    // both modules would start a swipe read and an EMV session.
                    for (ModuleType moduleType : openedCardReaders) {
                        switch (moduleType) {
                            case COMMON_SWIPER: {
                                operation.getCard().setMethod(Card.CardMethod.SWIPE);
                                Swiper swiper = (Swiper) device.getStandardModule(ModuleType.COMMON_SWIPER);
                                // Reads all three tracks in plain form. Any result type other than
                                // SUCCESS is reported as a read error without parsing.
                                SwipResult swipResult = swiper.readPlainResult(SwiperReadModel.READ_FIRST_TRACK, SwiperReadModel.READ_SECOND_TRACK, SwiperReadModel.READ_THIRD_TRACK);
                                if (swipResult.getRsltType() != SwipResultType.SUCCESS) {
                                    onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                                } else {
                                    getDataFromMSR(swipResult);
                                }
                            }
                            break;
                            case COMMON_ICCARD: {
                                operation.getCard().setMethod(Card.CardMethod.CHIP);
                                EmvModule emvModule = (EmvModule) device.getStandardModule(ModuleType.COMMON_EMV);
                                EmvTransController emvTransController = emvModule.getEmvTransController(emvControllerListener);
                                // The first argument is the base sum: amount 100.0 with tip 15.0
                                // gives 115.0. The second is getFinalAmount(false) parsed by new
                                // BigDecimal, which throws NumberFormatException on a non-numeric
                                // string; the catch below turns that into CARD_READ.
                                emvTransController.startEmv(BigDecimal.valueOf(amount + tip), new BigDecimal(getFinalAmount(false)), true);
                            }
                            break;
                            default:
                                break;
                        }
                    }
                } else {
                    // The reader reported success but no opened module, which is reported as a
                    // cancelled transaction.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_canceled));
                        }
                    });
                }
            } else if (openCardReaderEvent.isFailed()) {
                // The event name EVENT_OPEN_CARDREADER_FINISH is what separates the no-card
                // outcome from other read failures.
                if (openCardReaderEvent.getEventName().equals("EVENT_OPEN_CARDREADER_FINISH")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(SrPagoDefinitions.Error.NO_CARD_DETECTED, context.getString(R.string.no_card_detected));
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                        }
                    });
                }
            } else if (openCardReaderEvent.isUserCanceled()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPaymentError(SrPagoDefinitions.Error.TRANSACTION_CANCELED, context.getString(R.string.transaction_canceled));
                    }
                });
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
        }
    }

    /**
     * Turns plain swipe tracks into the key table that handleMsr reads. Tracks 1 and 2 are stored
     * Base64-encoded and track 3 is set to a dash. The holder name comes from track 1, and PAN,
     * expiry and service code come from track 2. Cards whose service code matches the chip check
     * are stopped before handleMsr runs.
     */
    private void getDataFromMSR(SwipResult mCardInfo) {
        Logger.logDebug(TAG, "getDataFromMSR() called");

        Hashtable<String, String> data = new Hashtable<>();
        String track1 = Convert.byte2Str(mCardInfo.getFirstTrackData(), 0);
        String track2 = Convert.byte2Str(mCardInfo.getSecondTrackData(), 0);

        data.put(Definitions.Companion.ENC_TRACK_1(), TlvUtilities.stringToBase64(track1));
        data.put(Definitions.Companion.ENC_TRACK_2(), TlvUtilities.stringToBase64(track2));
        data.put(Definitions.Companion.ENC_TRACK_3(), "-");
        data.put(Definitions.Companion.KSN(), "-");

        Logger.logDebug(TAG, "getDataFromMSR -> track1 length : " + track1.length());
        Logger.logDebug(TAG, "getDataFromMSR -> track2 length : " + track2.length());
        int firstIndex;
        int secondIndex;
        String expdate;
        String servicecode;
        String cardHolderName;
        String pan;
        boolean isTrack1Good = false;
        boolean isTrack2Good = false;

        if (track1.length() > 0) {
            // The name is the text between the first and last caret: B1234^DOE/JOHN^2512 gives
            // DOE/JOHN. With fewer than two carets both indexes are equal, so the name is left
            // empty and track 1 does not count as good.
            secondIndex = track1.lastIndexOf('^');
            firstIndex = track1.indexOf('^');
            if (firstIndex != secondIndex) {
                isTrack1Good = true;
                cardHolderName = track1.substring(firstIndex + 1, secondIndex);
                data.put(Definitions.Companion.CARD_HOLDER_NAME(), cardHolderName);
            } else {
                data.put(Definitions.Companion.CARD_HOLDER_NAME(), "");
            }
        } else {
            data.put(Definitions.Companion.CARD_HOLDER_NAME(), "");
        }

        // Requires an equals sign followed by at least seven characters, enough for four expiry
        // digits and three service-code digits. For example, 1234567890123456=2512101 yields PAN
        // 1234567890123456, expiry 2512 and service code 101.
        if (track2.indexOf('=') >= 0 && track2.length() - track2.indexOf('=') > 7) {
            isTrack2Good = track2.indexOf('=') >= 0;
            String[] track2Parts = track2.split("=");

            pan = track2Parts[0];
            expdate = track2Parts[1].substring(0, 4);
            servicecode = track2Parts[1].substring(4, 7);
            // Service codes of chip cards: these must be inserted instead of swiped
            if (servicecode.equals("221") || servicecode.equals("201") || servicecode.startsWith("6")) {
                String message = context.getString(R.string.card_with_chip);
                sendErrorMetrics(SrPagoDefinitions.Error.CARD_WITH_CHIP.name(), message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPaymentError(SrPagoDefinitions.Error.CARD_WITH_CHIP, context.getString(R.string.card_with_chip));
                    }
                });
                return;
            }
            // This point is reached only when the track 2 check passes and the service code is
            // accepted. KSN, set to a dash above, is overwritten with an empty string.
            data.put(Definitions.Companion.EXPIRY_DATE(), expdate);
            data.put(Definitions.Companion.MASKED_PAN(), pan);
            data.put("trackksn", "");
            data.put(Definitions.Companion.KSN(), "");
        }

        // Both tracks must be non-empty and well formed. Otherwise metrics record
        // CARD_INFO_NOT_FOUND, and the payment flow gets DEVICE_ERROR with a message asking the
        // customer to swipe again.
        if (track1.length() > 0 && track2.length() > 0 && isTrack1Good && isTrack2Good) {
            handleMsr(data);
            // After handleMsr fills the Card, a card number longer than 16 characters is rejected
            // as invalid. AMEX cards get the CVV pop-up after a 100 ms delay on the main looper,
            // and all other cards go to the online step and validateMonths on the UI thread.
            if (operation.getCard().getCardNumber().length() > 16) {
                isReading = false;
                sendErrorMetrics(SrPagoDefinitions.Error.INVALID_CARD.name(), context.getString(R.string.invalid_card));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPaymentError(SrPagoDefinitions.Error.INVALID_CARD, context.getString(R.string.invalid_card));
                    }
                });
            } else if (operation.getCard().getType().equals(Definitions.Companion.AMEX())) {
                (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAmexCvvPopUp();
                    }
                }, 100);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS, null);
                        validateMonths();
                    }
                });
            }
        } else {
            Logger.logWarning(TAG, "checkCardResult: No tracks");
            addToStackTrace("checkCardResult: noTracks");
            String message = "No se pudo leer la tarjeta. Deslízala nuevamente con la banda\n" +
                    "magnética hacia atrás. Las tarjetas de chip deberán ingresarse con la\n" +
                    "banda magnética mirando hacia ti.";
            sendErrorMetrics(SrPagoDefinitions.Error.CARD_INFO_NOT_FOUND.name(), message);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentError(SrPagoDefinitions.Error.DEVICE_ERROR, message);
                }
            });
        }
    }

    /**
     * Called from onRequestOnline just before that thread waits, so it creates the latch the wait
     * depends on. Amounts below 1 release the latch at once and fail with
     * AMOUNT_LESS_THAN_MINIMUM. Otherwise the card is flagged as chip, metrics are recorded, and
     * the TLV string from getTLV is passed to handleIcc.
     */
    private void getDataFromICC(final EmvTransController emvTransController, EmvTransInfo emvTransInfo) {
        addToStackTrace("getDataFromICC");
        // Each chip read gets a new latch. setOnlineProcessResult and cancelTransaction count down
        // whichever latch is current.
        countDownLatch = new CountDownLatch(1);

        if (amount >= 1) {
            setPaymentStartTime();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdateMessage(SrPagoDefinitions.Status.ON_CARD_STARTED, null);
                }
            });
            operation.getCard().setEmvFlag(Definitions.Companion.TRUE());
            operation.getCard().setMsrFlag(Definitions.Companion.FALSE());
            // The metrics record getFinalAmount(true) parsed as a double, alongside the base
            // amount and the tip.
            setPaymentMetrics(Double.parseDouble(getFinalAmount(true)), amount, tip, reference, currencyChars);
            isWaitingForOnlineResult = true;

            String data = getTLV(emvTransInfo);
            useCard = handleIcc(data);

            if (data.length() > 0) {
                // The MSR flag was set to FALSE just above, so data is stored on the card here
                // only if handleIcc changed that flag.
                if (operation.getCard().getMsrFlag().equals(Definitions.Companion.TRUE())) {
                    operation.getCard().setData(data);
                }
                if (operation.getCard().getEmvFlag().equals(Definitions.Companion.TRUE())) {
                    // If useCard is true, the payment moves on to validateMonths and the latch
                    // stays closed until setOnlineProcessResult or cancelTransaction. If false,
                    // the latch is released now and the EMV thread answers with approved as it
                    // stands.
                    if (useCard) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                validateMonths();
                            }
                        });
                    } else {
                        isReading = false;
                        countDownLatch.countDown();
                    }
                }
            }
        } else {
            countDownLatch.countDown();
            sendErrorMetrics("AMOUNT_LESS_THAN_MINIMUM", context.getString(R.string.amount_less_than_minimum));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentError(SrPagoDefinitions.Error.AMOUNT_LESS_THAN_MINIMUM, context.getString(R.string.amount_less_than_minimum));
                }
            });
        }
    }

    @Override
    protected void setOnlineProcessResult(boolean success, SrPagoTransaction onlineResult) {
        super.setOnlineProcessResult(success, onlineResult);
        // The fields are written before countDown. The latch then gives the thread returning from
        // await a consistent view of the new approved and srPagoTransaction values.
        approved = success;
        srPagoTransaction = onlineResult;
        countDownLatch.countDown();
    }

    /**
     * Builds one hex string from EMV fields in emvTransInfo. Each entry is the given tag string,
     * then the length that getContentLength reports for the value, then the value itself. Byte
     * arrays go through bytesToHex, text fields through AsciiToHexString, the transaction type
     * through int2ToHexString and the cryptogram information byte through byteToHex. Fields
     * already returned as strings are appended unchanged.
     */
    private String getTLV(EmvTransInfo emvTransInfo) {
        StringBuilder TLVBuilder = new StringBuilder();
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getAid_card())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getAid_card()));
        TLVBuilder.append("50")
                .append(TlvUtilities.getContentLength(TlvUtilities.AsciiToHexString(emvTransInfo.getApplicationLabel())))
                .append(TlvUtilities.AsciiToHexString(emvTransInfo.getApplicationLabel()));
        TLVBuilder.append("57")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getTrack_2_eqv_data())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getTrack_2_eqv_data()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getCardNo()))
                .append(emvTransInfo.getCardNo());
        TLVBuilder.append("82")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getApplicationInterchangeProfile())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getApplicationInterchangeProfile()));
        TLVBuilder.append("84")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getDedicatedFileName())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getDedicatedFileName()));
        TLVBuilder.append("95")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getTerminalVerificationResults())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getTerminalVerificationResults()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getTransactionDate()))
                .append(emvTransInfo.getTransactionDate());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getTransaction_status_information())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getTransaction_status_information()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.int2ToHexString(emvTransInfo.getTransactionType())))
                .append(TlvUtilities.int2ToHexString(emvTransInfo.getTransactionType()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.AsciiToHexString(emvTransInfo.getCardholderName())))
                .append(TlvUtilities.AsciiToHexString(emvTransInfo.getCardholderName()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.AsciiToHexString(emvTransInfo.getAppEffectiveDate())))
                .append(TlvUtilities.AsciiToHexString(emvTransInfo.getAppEffectiveDate()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getTransactionCurrencyCode()))
                .append(emvTransInfo.getTransactionCurrencyCode());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getCardSequenceNumber()))
                .append(emvTransInfo.getCardSequenceNumber());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getAmountAuthorisedNumeric()))
                .append(emvTransInfo.getAmountAuthorisedNumeric());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getAmountOtherNumeric()))
                .append(emvTransInfo.getAmountOtherNumeric());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getAppVersionNumberTerminal())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getAppVersionNumberTerminal()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getIssuerApplicationData())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getIssuerApplicationData()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.AsciiToHexString(emvTransInfo.getAppPreferredName())))
                .append(TlvUtilities.AsciiToHexString(emvTransInfo.getAppPreferredName()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getTerminalCountryCode()))
                .append(emvTransInfo.getTerminalCountryCode());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getInterface_device_serial_number()))
                .append(emvTransInfo.getInterface_device_serial_number());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getAppCryptogram())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getAppCryptogram()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.byteToHex(emvTransInfo.getCryptogramInformationData())))
                .append(TlvUtilities.byteToHex(emvTransInfo.getCryptogramInformationData()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getTerminal_capabilities())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getTerminal_capabilities()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getCvmRslt())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getCvmRslt()));
        // Side effect: pinTransaction is set from whether the hex CVM result starts with 01.
        // onRequestPinEntry can also set it to true.
        pinTransaction = TlvUtilities.bytesToHex(emvTransInfo.getCvmRslt()).startsWith("01");
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(emvTransInfo.getTerminalType()))
                .append(emvTransInfo.getTerminalType());
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getAppTransactionCounter())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getAppTransactionCounter()));
        TLVBuilder.append("")
                .append(TlvUtilities.getContentLength(TlvUtilities.bytesToHex(emvTransInfo.getUnpredictableNumber())))
                .append(TlvUtilities.bytesToHex(emvTransInfo.getUnpredictableNumber()));

        Logger.logDebug(TAG, "TLV length: " + TLVBuilder.length());
        return TLVBuilder.toString();
    }

    /**
     * Callbacks handed to getEmvTransController in handleCardEvent. Application selection and
     * transfer confirmation only log and record a trace, and PIN entry updates the UI and sets
     * pinTransaction. onRequestOnline joins the online authorisation to the EMV session.
     */
    EmvControllerListener emvControllerListener = new EmvControllerListener() {
        public void onRequestSelectApplication(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            Logger.logWarning(TAG, "onRequestSelectApplication");
            addToStackTrace("onRequestSelectApplication");
        }

        public void onRequestTransferConfirm(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            Logger.logWarning(TAG, "onRequestTransferConfirm");
            addToStackTrace("onRequestTransferConfirm");
        }

        public void onRequestPinEntry(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            Logger.logWarning(TAG, "onRequestPinEntry");
            addToStackTrace("onRequestPinEntry");
            pinTransaction = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_PIN_ENTRY, null);
                }
            });
        }

        public void onRequestOnline(EmvTransController emvTransController, EmvTransInfo emvTransInfo) throws Exception {
            Logger.logWarning(TAG, "onRequestOnline");
            addToStackTrace("onRequestOnline");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onUpdateMessage(SrPagoDefinitions.Status.ON_REQUEST_ONLINE_PROCESS, null);
                }
            });
            // This call must come before the wait below, because getDataFromICC creates the latch
            // being awaited.
            getDataFromICC(emvTransController, emvTransInfo);
            // Blocks until the online result arrives through setOnlineProcessResult, or the
            // transaction ends without one (amount below the minimum, card not used, cancel)
            countDownLatch.await();
            SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
            // Whatever the outcome, the authorisation code and issuer authentication data sent
            // back to the card are empty arrays.
            secondIssuanceRequest.setAuthorisationResponseCode(approved ? "00" : "01");  //请求的返回码
            secondIssuanceRequest.setAuthorisationCode(new byte[] { });

            if (srPagoTransaction != null) srPagoTransaction.getIssuerScriptData();
            secondIssuanceRequest.setIssuerAuthenticationData(new byte[] { });
            emvTransController.secondIssuance(secondIssuanceRequest);
        }

        public void onEmvFinished(boolean success, final EmvTransInfo emvTransInfo) throws Exception {
            Logger.logDebug(TAG, "onEmvFinished() with: success = [" + success + "]");
            addToStackTrace("onEmvFinished");
            // Only a payment approved online and also accepted by the card is completed through
            // validatePaymentDocuments. An exception there becomes an UNKNOWN error instead of
            // escaping the posted runnable.
            if (approved && success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            validatePaymentDocuments();
                        } catch (Exception e) {
                            e.printStackTrace();
                            onPaymentError(SrPagoDefinitions.Error.UNKNOWN, context.getString(R.string.unknown_error));
                        }
                    }
                });
            } else {
                // A payment the host approved but the card declined is reversed and reported as
                // declined.
                if (approved) {
                    reverseOperation(srPagoTransaction.getTransactionId());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPaymentError(SrPagoDefinitions.Error.CARD_DECLINED, context.getString(R.string.card_declined));
                        }
                    });
                }
                // Every path except full success posts ON_TRANSACTION_FINISH directly to
                // paymentListener, and any exception it throws is only printed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_FINISH, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // Both a fallback and a controller error end the payment as a CARD_READ error posted to
        // the UI.
        public void onFallback(EmvTransInfo emvTransInfo) throws Exception {
            Logger.logWarning(TAG, "onFallback");
            addToStackTrace("onFallback");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
        }

        public void onError(EmvTransController emvTransController, Exception e) {
            Logger.logWarning(TAG, "onError");
            addToStackTrace("onError");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentError(SrPagoDefinitions.Error.CARD_READ, context.getString(R.string.card_read));
                }
            });
        }
    };

    /**
     * Created in the constructor and used by runInBackground.
     */
    protected ExecutorService backgroundExecutor;

    /**
     * Posts to handler, so the runnable runs on the looper that handler was bound to, in posting
     * order.
     */
    protected void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Queues work on the ten-thread pool built in the constructor.
     */
    void runInBackground(Runnable runnable) {
        backgroundExecutor.submit(runnable);
    }

    /**
     * Subclasses receive the terminal's DeviceInfo here.
     */
    protected abstract void onReturnDeviceInfo(DeviceInfo deviceInfo);

    /**
     * Handler() with no arguments binds to the looper of the thread building this reader and
     * throws if that thread has none, so the reader must be constructed on a looper thread such as
     * the main thread.
     */
    protected Handler handler = new Handler();
}
