/*
 * Sends the payment SDK's web-service calls and turns each reply or failure into callbacks on a
 * RepositoryListener. The constructor reads the app's manifest metadata to pick the credentials
 * and the base URL, and builds a set of default headers. Most public methods follow the same path:
 * they build a success listener, get a bearer token from AccountRepository, copy the default
 * headers, add the auth header, and send the request through the one shared Connection. The
 * server-time call signs with the application key instead of a token. The switch payment call
 * fetches account info and sends to a different host for that one request. Transport errors from
 * every call go through a single shared error listener.
 */
package sr.pago.sdk.model.repository;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.srpago.connectionmanager.Connection;
import com.srpago.connectionmanager.ConnectionError;
import com.srpago.connectionmanager.ConnectionErrorListener;
import com.srpago.connectionmanager.ConnectionListener;
import com.srpago.connectionmanager.ConnectionMethod;
import com.srpago.connectionmanager.ConnectionRequest;
import com.srpago.locationmanager.LocationService;
import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.services.model.database.AccountInfo;
import com.srpago.storagemanager.repository.AccountRepository;

import java.io.Serializable;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import sr.pago.sdk.connection.Encryptor;
import sr.pago.sdk.model.dto.Affiliated;
import sr.pago.sdk.model.dto.Aggregator;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.CardPaymentResult;
import sr.pago.sdk.model.dto.DigitalSignature;
import sr.pago.sdk.model.dto.External;
import sr.pago.sdk.model.dto.Failure;
import sr.pago.sdk.model.dto.Msr;
import sr.pago.sdk.model.dto.Origin;
import sr.pago.sdk.model.dto.PartialPaymentPromotion;
import sr.pago.sdk.model.dto.Payment;
import sr.pago.sdk.model.dto.Reader;
import sr.pago.sdk.model.dto.Reference;
import sr.pago.sdk.model.dto.Seller;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.dto.SwitchCard;
import sr.pago.sdk.model.dto.Terminal;
import sr.pago.sdk.model.dto.Total;
import sr.pago.sdk.model.dto.TpCard;
import sr.pago.sdk.model.dto.TpPayment;
import sr.pago.sdk.model.requests.SwitchPaymentRQ;
import sr.pago.sdk.model.requests.TpPaymentRQ;
import sr.pago.sdk.model.responses.CardPaymentRS;
import sr.pago.sdk.model.responses.PartialPaymentPromotionRS;
import sr.pago.sdk.model.responses.SerializableResponse;
import sr.pago.sdk.model.responses.ServerTimeRS;
import sr.pago.sdk.object.Card;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.Logger;

/**
 * The class keeps no per-call state, so calls can overlap, except for the shared Connection's base
 * URL, which sendSwitchPayment changes for a while.
 */
public final class Repository {
    private final String TAG = Repository.class.getSimpleName();

    /**
     * Used both as the error code and as the fallback message when a transport error has no
     * parseable body and no reason.
     */
    private final String UNKNOWN_ERROR = "Sucedió un error desconocido";

    /**
     * The constructor picks one of these two hosts, depending on the release flag in the manifest
     * metadata.
     */
    private final String DEB_URL_BASE = "https://sandbox-api.payments.example";
    private final String REL_URL_BASE = "https://api.payments.example";

    /**
     * Passed to setTimeout on every request this class builds.
     */
    private final int CONNECT_TIMEOUT = 65000;
    private final int READ_TIMEOUT = 120000;
    /**
     * Shared by every call. Its base URL is read and reset around the switch payment request, so
     * other requests sent in that window go to whatever base URL is set then.
     */
    private Connection mConnection;
    /**
     * Default headers shared by all requests. Each call copies them into a new map before adding
     * its auth header, so a token never leaks into this map or into later requests.
     */
    private final HashMap<String, String> mHeaders = new HashMap<>();

    private Context context;
    /**
     * Holds "token secret" joined by one space. It is sent as the auth header for server time and
     * as the external key of a card payment.
     */
    private String appKey;

    /**
     * Needs the caller's Context for package metadata, the content resolver, and the account
     * store. All setup happens here, so the class is ready to use as soon as it is built.
     */
    public Repository(@NonNull Context context) {
        this.context = context;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // The release flag defaults to false, so an app without the metadata entry gets the
            // debug credentials and the sandbox host.
            boolean isReleaseModeEnabled = appInfo.metaData.getBoolean(Definitions.Companion.SR_PAGO_RELEASE(), false);
            if (isReleaseModeEnabled) {
                // For example, token "abc" and secret "xyz" give appKey "abc xyz". A missing
                // metadata entry is formatted as the text "null".
                appKey = String.format("%s %s", appInfo.metaData.getString("sr_pago_release_application_token"),
                        appInfo.metaData.getString("sr_pago_release_application_secret"));
                mConnection = new Connection(context, REL_URL_BASE);
            } else {
                appKey = String.format("%s %s", appInfo.metaData.getString("sr_pago_debug_application_token"),
                        appInfo.metaData.getString("sr_pago_debug_application_secret"));
                mConnection = new Connection(context, DEB_URL_BASE);
            }

            // The version name goes into a small JSON user-agent header, together with the
            // application's label resource id, not the resolved label text.
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String userAgentX = "{\"agent\":\"" + appInfo.labelRes + " Android/" + version + "\"}";
            mHeaders.put("X-User-Agent", userAgentX);

        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is only logged. Execution falls through, so the content-type
            // and device headers below are still added.
            Logger.logError(e);
        }

        // These two headers are added outside the try, so they are present even if the metadata
        // lookup threw.
        mHeaders.put(Definitions.Companion.CONTENT_TYPE(), Definitions.Companion.APP_JSON());
        mHeaders.put("X-device", getDeviceUuid());
    }

    /**
     * Asks the configuration endpoint for server time. It does not wait for a bearer token,
     * because it authenticates with appKey.
     */
    public final void getServerTIme(@NonNull final RepositoryListener<ServerTime> listener) {
        // The web-service id only labels log lines and error logs for this call.
        final int wsId = 63;
        final String endPoint = "/v1/configuration";
        // A copy, so that adding the auth header does not change the shared defaults.
        HashMap<String, String> headers = new HashMap<>(mHeaders);
        headers.put(Definitions.Companion.AUTH_TOKEN(), appKey);
        final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.GET);
        request.setTimeout(CONNECT_TIMEOUT);
        request.setHeaders(headers);
        Logger.logDebug(TAG, "WS " + wsId + " endpoint: " + endPoint);

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                // The cast holds because ServerTimeRS.class is the response type passed to
                // makeConnection below.
                ServerTimeRS rs = (ServerTimeRS) response;
                if (rs.isSuccess()) {
                    ServerTime dto = rs.getServerTime();
                    listener.onSuccess(dto);
                } else {
                    Failure failure = rs.getFailure();
                    // Prefers the detail message and falls back to the failure description. For
                    // example, details.message "Card declined" wins over description "Bad
                    // request".
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };
        // Transport-level failures, as opposed to replies that decode but have success false, are
        // handled by the shared error listener.
        mConnection.makeConnection(request, ServerTimeRS.class, connectionListener, getConnectionErrorListener(listener, wsId));
    }

    /**
     * Requests a reversal by putting transactionId into the URL path. It uses GET with no body,
     * and on success it reports null because the reply carries no payload.
     */
    public final void reverseTpPayment(@NonNull final RepositoryListener<?> listener, String transactionId) {
        final int wsId = 41;
        final String endPoint = "/v1/operations/apply-reversal/" + transactionId + "/system";
        Logger.logDebug(TAG, "WS " + wsId + " endpoint: " + endPoint);

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                // The base SerializableResponse type is enough here, because only the success flag
                // and the failure fields are read.
                SerializableResponse rs = (SerializableResponse) response;
                if (rs.isSuccess()) {
                    listener.onSuccess(null);
                } else {
                    Failure failure = rs.getFailure();
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };

        // The request is built only once a token arrives, so nothing is sent if AccountRepository
        // never calls the consumer.
        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String authToken) {
                // Builds the auth header value from the HEADER_CONTENT format, filled with the
                // bearer prefix and the token.
                String token = String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), authToken);
                Logger.logDebug(TAG, "WS " + wsId + " token obtained");

                HashMap<String, String> headers = new HashMap<>(mHeaders);
                headers.put(Definitions.Companion.AUTH_TOKEN(), token);
                final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.GET);
                request.setTimeout(CONNECT_TIMEOUT);
                request.setHeaders(headers);

                mConnection.makeConnection(request, SerializableResponse.class, connectionListener, getConnectionErrorListener(listener, wsId));
            }
        };
        // Starts the token lookup. The network call happens inside the consumer above, not when
        // this method returns.
        AccountRepository.Companion.getBearerToken(context, consumer);
    }

    /**
     * Both arguments go into the path unescaped. For example, last6Digits "411111" and amount
     * "150.00" give /v1/partial-payment/promotion/411111/150.00.
     */
    public final void getPartialPaymentPromotions(@NonNull final RepositoryListener<PartialPaymentPromotion> listener, @NonNull String last6Digits, @NonNull String amount) {
        final int wsId = 40;
        final String endPoint = "/v1/partial-payment/promotion/" + last6Digits + '/' + amount;

        Logger.logDebug(TAG, "WS " + wsId + " endpoint: " + endPoint);

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                PartialPaymentPromotionRS rs = (PartialPaymentPromotionRS) response;
                if (rs.isSuccess()) {
                    PartialPaymentPromotion dto = rs.getPartialPaymentPromotion();
                    listener.onSuccess(dto);
                } else {
                    Failure failure = rs.getFailure();
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };

        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String authToken) {
                String token = String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), authToken);
                Logger.logDebug(TAG, "WS " + wsId + " token obtained");

                HashMap<String, String> headers = new HashMap<>(mHeaders);
                headers.put(Definitions.Companion.AUTH_TOKEN(), token);
                final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.GET);
                request.setTimeout(CONNECT_TIMEOUT);
                request.setHeaders(headers);

                mConnection.makeConnection(request, PartialPaymentPromotionRS.class, connectionListener, getConnectionErrorListener(listener, wsId));
            }
        };
        AccountRepository.Companion.getBearerToken(context, consumer);
    }

    /**
     * Posts a signature image, already base64-encoded by the caller, for a transaction token and
     * operation. On success it reports null.
     */
    public final void sendDigitalSignature(@NonNull final RepositoryListener<?> listener, String transactionToken, String operation, String base64Image) {
        final int wsId = 42;
        final String endPoint = "/v1/payment/signature";

        // Logs the literal path, which matches endPoint.
        Logger.logDebug(TAG, "WS " + wsId + " endpoint: /v1/payment/signature");

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                SerializableResponse rs = (SerializableResponse) response;
                if (rs.isSuccess()) {
                    listener.onSuccess(null);
                } else {
                    Failure failure = rs.getFailure();
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };

        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String authToken) {
                String token = String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), authToken);
                Logger.logDebug(TAG, "WS " + wsId + " token obtained");

                HashMap<String, String> headers = new HashMap<>(mHeaders);
                headers.put(Definitions.Companion.AUTH_TOKEN(), token);

                // The body is built inside the consumer, after the token is known. Each token
                // delivery therefore creates a new DigitalSignature from the captured arguments.
                DigitalSignature digitalSignature = new DigitalSignature(transactionToken, operation, base64Image);

                final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.POST, digitalSignature);
                request.setTimeout(CONNECT_TIMEOUT);
                request.setHeaders(headers);

                mConnection.makeConnection(request, SerializableResponse.class, connectionListener, getConnectionErrorListener(listener, wsId));
            }
        };
        AccountRepository.Companion.getBearerToken(context, consumer);
    }

    /**
     * Sends a card payment straight to the switch host. tip, reference, months and pinApproved are
     * accepted but not read. hashMap supplies merchant and affiliation fields and may be null or
     * empty, in which case those fields stay unset.
     */
    public final void sendSwitchPayment(@NonNull final RepositoryListener<CardPaymentResult> listener, @NonNull final Reader device, @NonNull final Card card, final String amount, final String tip, final String reference, final int months, final boolean pinApproved, final String currency, HashMap<String, Object> hashMap) {
        final int wsId = 4;
        final String endPoint = "/SwitchIso/v1/transaction/payment";

        // The switch lives on its own host; the original base URL is restored once the request
        // is sent (makeConnection builds the request's URL when called)
        String apiUrl = mConnection.getMBaseURL();

        Logger.logDebug(TAG, "WS " + wsId + " endpoint: " + endPoint);

        // The terminal is identified by the reader's own device id and firmware.
        Terminal terminal = new Terminal();
        terminal.setTerminalId(device.getDeviceId());
        terminal.setDeviceFirmware(device.getFirmwareVersion());

        SwitchCard switchCard = new SwitchCard();
        switchCard.setExpirationDateMonth(card.getCardMonth());
        switchCard.setExpirationDateYear(card.getCardYear());
        switchCard.setCardNumber(card.getCardNumber());
        // Only track 2 of the magnetic stripe data goes into the switch card.
        switchCard.setTrack2(card.getMsr2());

        SwitchPaymentRQ switchPaymentRQ = new SwitchPaymentRQ();

        // Boolean.valueOf is true only for "true" in any case, so a null or other emvFlag takes
        // the non-EMV branch, with payment type 3 and no EMV data.
        if (Boolean.valueOf(card.getEmvFlag())) {
            switchCard.setEmvData(card.getData());
            switchPaymentRQ.setPaymentType(4);
        } else {
            switchPaymentRQ.setPaymentType(3);
        }

        Seller seller = new Seller();
        Aggregator aggregator = new Aggregator();
        // A non-numeric amount throws NumberFormatException here, before any token or network work
        // starts. For example, "150.50" becomes 150.5f.
        switchPaymentRQ.setAuthorizationAmount(Float.parseFloat(amount));
        // "MXN" maps to currency id 1, and every other value maps to 2.
        switchPaymentRQ.setCurrencyId(currency.equals("MXN") ? 1 : 2);
        switchPaymentRQ.setTerminal(terminal);
        switchPaymentRQ.setCard(switchCard);
        switchPaymentRQ.setAggregator(aggregator);
        switchPaymentRQ.setSeller(seller);

        // Each key is optional and is applied only when present. The numeric keys are parsed with
        // Integer.parseInt, so a value such as "12a" throws.
        if (hashMap != null && !hashMap.isEmpty()) {
            Object value = hashMap.get("merchantId");
            if (value != null) aggregator.setMerchantId(value.toString());

            value = hashMap.get("prosaId");
            if (value != null) seller.setProsaId(value.toString());

            value = hashMap.get("merchantType");
            if (value != null) seller.setMerchantType(value.toString());

            value = hashMap.get("affiliationName");
            if (value != null) seller.setAffiliationName(value.toString());

            value = hashMap.get("postalCode");
            if (value != null) seller.setPostalCode(value.toString());

            value = hashMap.get("idAffiliation");
            if (value != null) seller.setId(Integer.parseInt(value.toString()));

            value = hashMap.get("processorType");
            if (value != null) switchPaymentRQ.setProcessorType(Integer.parseInt(value.toString()));

            value = hashMap.get("UniqueId");
            if (value != null) switchPaymentRQ.setTransactionUniqueId(Integer.parseInt(value.toString()));
        }

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                // Sets the saved base URL again on a successful reply as well.
                mConnection.setMBaseURL(apiUrl);
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                CardPaymentRS rs = (CardPaymentRS) response;
                if (rs.isSuccess()) {
                    CardPaymentResult dto = rs.getCardPaymentResult();
                    listener.onSuccess(dto);
                } else {
                    Failure failure = rs.getFailure();
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };

        // Account info, not just a token, is fetched, because the seller's contact fields come
        // from the account.
        Consumer<AccountInfo> consumer = new Consumer<AccountInfo>() {
            @Override
            public void accept(AccountInfo accountInfo) {
                String token = String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), accountInfo.getToken());
                Logger.logDebug(TAG, "WS " + wsId + " token obtained");

                HashMap<String, String> headers = new HashMap<>(mHeaders);
                headers.put(Definitions.Companion.AUTH_TOKEN(), token);
                final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.POST, switchPaymentRQ);
                request.setTimeout(CONNECT_TIMEOUT);
                request.setHeaders(headers);

                // The request already holds switchPaymentRQ, which references this same seller
                // object, so these values end up in the body the request carries.
                seller.setEmail(accountInfo.getMail());
                seller.setName(accountInfo.getUsername());
                seller.setStreet(accountInfo.getAddress());
                seller.setPhoneNumber(accountInfo.getPhone());

                // Only this request goes to the switch host; the shared mConnection is put back
                // on apiUrl right after it is sent, whatever its outcome.
                mConnection.setMBaseURL("https://beta-switch.payments.example:28443");
                mConnection.makeConnection(request, CardPaymentRS.class, connectionListener, getConnectionErrorListener(listener, wsId));
                mConnection.setMBaseURL(apiUrl);
            }
        };
        // Starts the account lookup. The payment is sent, and the base URL changed and restored,
        // only inside the consumer above.
        AccountRepository.Companion.getAccountInfo(context, consumer);
    }

    /**
     * Builds the card payment, encrypts it into a key/data pair, and posts it with a bearer token.
     * When token is non-null, only total, origin and token are set at the top level. Otherwise the
     * full nested Payment goes in.
     */
    public final void sendTpPayment(@NonNull final RepositoryListener<CardPaymentResult> listener, @NonNull Reader device, @NonNull Card card, String amount, String tip, String reference, int months, boolean pinApproved, String currency, String token) {
        final int wsId = 3;
        final String endPoint = "/v1/payment/card";
        Logger.logDebug(TAG, "WS " + wsId + " endpoint: " + endPoint);

        // The external block carries appKey from the constructor.
        External external = new External(appKey, null);
        Reference paymentReference = new Reference(null, reference);
        Total totalCharge = new Total(amount, currency);
        Total totalTip = new Total(tip, currency);

        Location location = LocationService.Companion.getLastKnownLocation();
        // Uses the last known location when there is one, and otherwise a fixed fallback
        // coordinate, so origin always has a location.
        sr.pago.sdk.model.dto.Location locationDto = location != null ?
                new sr.pago.sdk.model.dto.Location((float) location.getLatitude(), (float) location.getLongitude()) :
                new sr.pago.sdk.model.dto.Location(19.349274f, -99.190230f);

        Origin origin = new Origin();
        // A null device is replaced with an empty Reader. Either way the device id is overwritten
        // with the ANDROID_ID value also sent in the X-device header.
        if (device == null) {
            device = new Reader();
        }
        device.setDeviceId(getDeviceUuid());
        origin.setDevice(device);
        origin.setIp("203.0.113.10");
        origin.setLocation(locationDto);

        Payment payment = new Payment();
        payment.setExternal(external);
        payment.setReference(paymentReference);
        payment.setTotal(totalCharge);
        payment.setTip(totalTip);
        payment.setOrigin(origin);

        // The card number form depends on the EMV flag, which is parsed the same way as in the
        // switch payment.
        TpCard tpCard = new TpCard(card.getCardHolderName(), card.getType(), card.getCardNumberToSend(Boolean.valueOf(card.getEmvFlag())),
                card.getCardSecurityCode(), card.getCardMonth(), card.getCardYear(), null, pinApproved, card.getMethod());

        TpPayment tpPayment = new TpPayment();
        tpPayment.setTotal(totalCharge);

        // The tokenized and non-tokenized paths both carry origin: directly on tpPayment in one,
        // and inside payment in the other.
        if (token != null) {
            tpPayment.setOrigin(origin);
            tpPayment.setToken(token);
        } else {
            tpPayment.setPayment(payment);
        }

        tpPayment.setCard(tpCard);
        tpPayment.setMonths(String.valueOf(months));

        // A payment carries exactly one of EMV data or the three MSR tracks, chosen by the EMV
        // flag.
        if (Boolean.valueOf(card.getEmvFlag())) {
            tpPayment.setEmv(card.getData());
        } else {
            Msr msr = new Msr(card.getMsr1(), card.getMsr2(), card.getMsr3());
            tpPayment.setMsr(msr);
        }

        // An affiliation is attached only when it is non-null and not the empty string.
        if (card.getAffiliation() != null && !card.getAffiliation().equals("")) {
            Affiliated affiliated = new Affiliated(card.getAffiliation());
            tpPayment.setAffiliated(affiliated);
        }

        // Maps the entry method to its entry-mode code. Any method other than these three leaves
        // the entry mode unset.
        switch (card.getMethod()) {
            case "swipe":
                tpPayment.setEntryMode("90");
                break;
            case "chip":
                tpPayment.setEntryMode("05");
                break;
            case "contactless":
                tpPayment.setEntryMode("07");
                break;
        }

        Gson gson = new Gson();
        // The whole TpPayment is serialized before encryption. Its plain form is never sent, only
        // the encrypted data field.
        final String json = gson.toJson(tpPayment);
        Logger.logDebug(TAG, "WS " + wsId + " data prepared");

        // Retry with a fresh key until the payload encrypts successfully
        String data = "";
        int retry = 0;
        TpPaymentRQ tpPaymentRQ = new TpPaymentRQ();
        do {
            // Each attempt draws a new random key. The key is RSA-encrypted into the key field and
            // used to AES-encrypt the JSON into the data field, and whitespace is stripped from
            // both.
            String key = Encryptor.getRandomKey();
            try {
                tpPaymentRQ.setKey(Encryptor.rsaEncrypt(key).replaceAll("\\s+", ""));
                data = Encryptor.aesEncrypt(json, key).replaceAll("\\s+", "");
            } catch (Exception e) {
                Logger.logError(e);
            }
            // Runs on every attempt, so data holds the result of the most recent try.
            tpPaymentRQ.setData(data);
        } while (++retry < 100 && data.isEmpty());

        ConnectionListener connectionListener = new ConnectionListener() {
            @Override
            public <R extends Serializable> void onSuccessResponse(@NotNull R response) {
                Logger.logDebug(TAG, "WS " + wsId + " response: " + response);
                CardPaymentRS rs = (CardPaymentRS) response;
                if (rs.isSuccess()) {
                    CardPaymentResult dto = rs.getCardPaymentResult();
                    listener.onSuccess(dto);
                } else {
                    Failure failure = rs.getFailure();
                    String errorMessage = failure.getDetails() != null && failure.getDetails().message != null ?
                            failure.getDetails().message : failure.getDescription();

                    listener.onError(failure.getCode(), errorMessage);
                }
            }
        };

        Consumer<String> consumer = new Consumer<String>() {
            @Override
            public void accept(String authToken) {
                String token = String.format(Definitions.Companion.HEADER_CONTENT(), Definitions.Companion.BEARER(), authToken);
                Logger.logDebug(TAG, "WS " + wsId + " token obtained");

                HashMap<String, String> headers = new HashMap<>(mHeaders);
                headers.put(Definitions.Companion.AUTH_TOKEN(), token);
                final ConnectionRequest request = new ConnectionRequest(endPoint, ConnectionMethod.POST, tpPaymentRQ);
                request.setTimeout(CONNECT_TIMEOUT);
                request.setHeaders(headers);

                mConnection.makeConnection(request, CardPaymentRS.class, connectionListener, getConnectionErrorListener(listener, wsId));
            }
        };
        // Starts the token lookup. The POST itself is made inside the consumer.
        AccountRepository.Companion.getBearerToken(context, consumer);

        // Records the charged amount as "amount currency", for example "150.00 MXN", and stores
        // the holder name, using the empty string for a null name.
        Global.getInstance().amount = String.format("%s %s", amount, currency);
        Global.getInstance().holder = card.getCardHolderName() == null ? "" : card.getCardHolderName();
    }

    /**
     * Shared by every call. It is typed with the raw listener so it can report to any
     * RepositoryListener, through either the code-and-message onError or the CardPaymentError
     * onError.
     */
    private ConnectionErrorListener getConnectionErrorListener(final RepositoryListener repositoryListener, final int webServiceId) {
        return new ConnectionErrorListener() {
            @Override
            public void onErrorResponse(@NotNull ConnectionError error) {
                Gson gson = new Gson();
                // A DNS failure is reported as CONNECTION_ERROR with a fixed message, without
                // looking at the body.
                if (error.getReason() != null && error.getReason().contains("Unable to resolve host")) {
                    repositoryListener.onError(ConnectionError.ErrorType.CONNECTION_ERROR.name(), "No se pudo conectar con el servidor");
                } else {
                    try {
                        // An error body that Gson cannot parse lands in the catch block, and so
                        // does a null or empty body, for which Gson returns null.
                        CardPaymentError rs = gson.fromJson(error.errorBody, CardPaymentError.class);
                        if (rs == null) throw new JsonParseException("Empty error body");
                        repositoryListener.onError(rs);
                    } catch (Exception e) {
                        // Builds a synthetic CardPaymentError so the listener gets the same shape
                        // whether or not the server sent a readable error.
                        CardPaymentError rs = new CardPaymentError();
                        CardPaymentError.Error errorRS = new CardPaymentError.Error();
                        CardPaymentError.Detail detailRS = new CardPaymentError.Detail();

                        Logger.infoDebug(TAG, "WS " + webServiceId + " error: " + error.getError());

                        // CONNECTION_ERROR maps to the NO_INTERNET code, TIME_OUT to TIMEOUT, and
                        // any other type to UNKNOWN_ERROR carrying the reason text when there is
                        // one.
                        if (error.getError() == ConnectionError.ErrorType.CONNECTION_ERROR) {
                            errorRS.setCode(SrPagoDefinitions.Error.NO_INTERNET.name());
                            detailRS.setMessage("Se perdió la conexión con ExamplePay.");
                            errorRS.setDetail(detailRS);
                            rs.setError(errorRS);
                            repositoryListener.onError(rs);
                        } else if (error.getError() == ConnectionError.ErrorType.TIME_OUT) {
                            errorRS.setCode(SrPagoDefinitions.Error.TIMEOUT.name());
                            detailRS.setMessage("Se perdió la conexión, reintente más tarde. \n(Es posible que ExamplePay haya registrado la transacción, por favor, revise su historial)");
                            errorRS.setDetail(detailRS);
                            rs.setError(errorRS);
                            repositoryListener.onError(rs);
                        } else {
                            errorRS.setCode(UNKNOWN_ERROR);
                            detailRS.setMessage(error.getReason() != null ? error.getReason() : UNKNOWN_ERROR);
                            errorRS.setDetail(detailRS);
                            rs.setError(errorRS);
                            repositoryListener.onError(rs);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns the platform's ANDROID_ID for this app and user. The annotation silences the lint
     * warning about reading hardware identifiers.
     */
    @SuppressLint("HardwareIds")
    private String getDeviceUuid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
