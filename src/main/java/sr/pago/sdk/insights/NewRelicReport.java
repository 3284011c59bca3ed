/*
 * Builds analytics event maps and hands them to WorkManager for upload by NewRelicReporter. A
 * caller fills a map and calls sendRestReport, or calls sendCaughtException. sendRestReport adds
 * device, network, account and app data plus an event-type name, converts the map to WorkManager
 * Data and enqueues a one-time request that waits for a connected network. Static state is shared
 * across all calls: a breadcrumb trail fed by addToStackTrace, reader details set by
 * setReadersMetrics or setPaxMetrics, app and device data collected once, and an optional server
 * date that decides whether a timestamp is added.
 */
package sr.pago.sdk.insights;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.srpago.sdkentities.services.model.database.AccountInfo;
import com.srpago.storagemanager.repository.AccountRepository;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import sr.pago.sdk.BuildConfig;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.utils.LocaleUtils;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.utils.MobileUtils;

public final class NewRelicReport {

    private static final String TIMESTAMP = "timestamp";
    private static final String CUSTOM_EVENT = "eventType";
    private static final String APP_NAME = "appName";
    private static final String APP_BUNDLE = "appBundle";
    private static final String OS_NAME = "osName";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK_BUILD = "sdkBuild";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String APP_BUILD = "appBuild";
    private static final String APP_VERSION = "appVersion";
    private static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    private static final String DEVICE_MODEL = "deviceModel";
    private static final String DEVICE_SERIAL = "serialNumber";
    private static final String DEVICE_ID = "deviceID";
    public static final String CONNECTION_BANDWIDTH = "connectionBandwidth";
    public static final String CONNECTION_TYPE = "connectionType";
    public static final String CARRIER = "carrier";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    private static final String READER_SN = "readerSerialNumber";
    private static final String READER_TYPE = "readerType";
    private static final String READER_BATTERY = "readerBatteryPercentage";
    private static final String READER_FIRMWARE = "readerFirmware";
    private static final String READER_HARDWARE = "readerHardware";
    private static final String READER_OS_VERSION = "readerOsVersion";
    private static final String READER_APP_OS_NAME = "readerAppOsName";
    private static final String READER_IS_CHARGING = "readerIsCharging";

    public static final String AMOUNT = "amount";
    public static final String TIP = "tip";
    public static final String TOTAL = "total";
    public static final String MSI = "msi";
    public static final String COMMISSION = "commission";
    public static final String REFERENCE = "reference";
    public static final String CURRENCY = "currency";
    public static final String CARD_TYPE = "cardType";
    public static final String STATUS = "status";
    public static final String USER = "user";
    public static final String EMAIL = "email";
    public static final String IS_OPERATOR = "isOperator";
    public static final String APP_TOKEN = "productToken";
    public static final String PAYMENT_ERROR = "makePaymentFailReason";
    public static final String TRANSACTION_TIME = "transactionTime";
    public static final String COMPLETE_TRANSACTION_RESULT = "completeTransaction";
    public static final String TLV = "tlv";
    public static final String LOGIN_ERROR = "loginFailReason";
    private static final String STACK_TRACE = "stackTrace";
    private static final String PAYMENT_TYPE = "paymentType";

    /**
     * Breadcrumb log that accumulates between reports; it is reset only after a non-login
     * report is successfully enqueued.
     */
    private static StringBuilder stackTrace = new StringBuilder();
    /**
     * Filled by collectBasicData only while empty, then reused for every later report, so keys
     * that failed to load the first time are never retried.
     */
    private static HashMap<String, Object> basicData = new HashMap<>();
    /**
     * Reader details merged into every non-login report. Entries persist across reports and each
     * setter overwrites only its own keys, so values written by one setter can remain beside the
     * other's.
     */
    private static HashMap<String, String> readerData = new HashMap<>();

    public static final String SUCCESS = "SUCCESS";
    public static final String NO_CARD_DETECTED = "NO_CARD_DETECTED";
    public static final String CARD_WITH_CHIP = "CARD_WITH_CHIP";
    public static final String UNKNOWN = "UNKNOWN";
    public static final String MSR_NOT_ALLOWED = "MSR_NOT_ALLOWED";
    public static final String INVALID_CARD = "INVALID_CARD";
    public static final String TRANSACTION_INTERRUPTED = "TRANSACTION_INTERRUPTED";
    public static final String AMOUNT_LESS_THAN_MINIMUM = "AMOUNT_LESS_THAN_MINIMUM";
    public static final String APP_SWITCH = "appSwitch";

    /**
     * Stays null until setServerDate is called; while null, addTimeStamp always writes the device
     * time.
     */
    private static Date serverDate;

    public enum EventType {
        Exceptions,
        Transactions,
        Login
    }

    /**
     * Returns the WorkManager request id, or null when the map is empty or cannot be converted to
     * Data. The caller's map is changed in place: added keys overwrite same-named entries the
     * caller put, and after enqueueing the map is cleared, so its original contents are gone.
     */
    public static UUID sendRestReport(@NonNull Context context, @NonNull EventType eventType, @NonNull HashMap<String, Object> report) {
        if (!report.isEmpty()) {
            report.put(DEVICE_SERIAL, MobileUtils.Companion.getSerialNumber(context));
            report.put(DEVICE_ID, MobileUtils.Companion.getAndroidId(context));

            // The event name is the enum name, with Sandbox appended unless manifest metadata sets
            // release mode, e.g. Transactions versus TransactionsSandbox.
            String customEvent = getNewRelicEnvironment(context, eventType);
            report.put(CUSTOM_EVENT, customEvent);

            String netType = MobileUtils.Companion.getConnectionType(context);
            report.put(CONNECTION_TYPE, netType);
            String carrier = MobileUtils.Companion.getCarrierName(context);
            report.put(CARRIER, carrier);

            Integer bandwidth = MobileUtils.Companion.getConnectionBandwidth(context);
            report.put(CONNECTION_BANDWIDTH, bandwidth);

            if (eventType != EventType.Login) {
                // The newline is appended to the shared builder itself before it is copied, not
                // only to the copied string.
                report.put(STACK_TRACE, stackTrace.append('\n').toString());
                report.putAll(readerData);
            }
            if (basicData.isEmpty()) {
                collectBasicData(context);
            }
            final String appSwitch = Global.getStringKey(context, "prefAppSwitch");
            // The stored preference is skipped when empty or equal, ignoring case, to the pxlNull
            // marker.
            if (!appSwitch.isEmpty() && !appSwitch.equalsIgnoreCase("pxlNull")) {
                report.put(APP_SWITCH, Global.getStringKey(context, "prefAppSwitch"));
            }
            // Blocks this thread until the account lookup answers.
            setUserInfo(context, report);
            // Basic data goes in after the caller's entries, so its keys win on a clash.
            report.putAll(basicData);

            addTimeStamp(report);

            final Data data;
            try {
                // Data accepts only primitive, String and array values and has a size limit. An
                // unsupported value or an oversized payload, such as a long trail, lands in this
                // catch, and the report is dropped with null while the trail is kept.
                data = new Data.Builder().putAll(report).build();
            } catch (IllegalStateException | IllegalArgumentException ex) {
                Logger.logError(ex);
                return null;
            }
            // The upload runs only once a network connection exists, so reports made offline wait
            // in WorkManager's queue.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest upload = new OneTimeWorkRequest.Builder(NewRelicReporter.class)
                    .setConstraints(constraints)
                    .setInputData(data)
                    .build();
            WorkManager.getInstance().enqueue(upload);
            // Reset only after enqueueing, so a failed build keeps the trail for the next report;
            // a Login report, which carries no trail, leaves it too.
            if (eventType != EventType.Login) stackTrace = new StringBuilder();
            report.clear();
            return upload.getId();
        }
        return null;
    }

    /**
     * The serial number is written only when non-null, so a null keeps the previous serial. Every
     * other argument, null included, replaces its entry.
     */
    public static void setReadersMetrics(String batteryPercentage, String serialNumber, String firmwareVersion, String hardwareVersion, String isCharging, String readerType) {
        if (serialNumber != null) {
            readerData.put(READER_SN, serialNumber);
        }
        readerData.put(READER_TYPE, readerType);
        readerData.put(READER_FIRMWARE, firmwareVersion);
        readerData.put(READER_HARDWARE, hardwareVersion);
        readerData.put(READER_BATTERY, batteryPercentage);
        readerData.put(READER_IS_CHARGING, isCharging);
    }

    /**
     * Unlike setReadersMetrics, stores the serial even when null, and sets OS version and app OS
     * name instead of hardware and charging state.
     */
    public static void setPaxMetrics(String serialNumber, String batteryPercentage, String firmwareVersion, String osVersion, String appSoName, String readerType) {
        readerData.put(READER_SN, serialNumber);
        readerData.put(READER_TYPE, readerType);
        readerData.put(READER_FIRMWARE, firmwareVersion);
        readerData.put(READER_OS_VERSION, osVersion);
        readerData.put(READER_BATTERY, batteryPercentage);
        readerData.put(READER_APP_OS_NAME, appSoName);
    }

    /**
     * Writes fixed OS, device and SDK values first, then app label, version and build from the
     * PackageManager. Any exception in that lookup is swallowed, which leaves the keys not yet
     * written absent.
     */
    private static void collectBasicData(@NonNull Context context) {
        basicData.put(PAYMENT_TYPE, "TP");
        basicData.put(OS_NAME, "Android");
        basicData.put(OS_VERSION, Build.VERSION.RELEASE);
        basicData.put(DEVICE_MODEL, Build.MODEL);
        basicData.put(DEVICE_MANUFACTURER, Build.MANUFACTURER);
        basicData.put(SDK_VERSION, BuildConfig.VERSION_NAME);
        basicData.put(SDK_BUILD, String.valueOf(BuildConfig.VERSION_CODE));
        basicData.put(APP_BUNDLE, context.getPackageName());
        try {
            final PackageManager manager = context.getPackageManager();
            final String application = context.getApplicationInfo().loadLabel(manager).toString();
            basicData.put(APP_NAME, application);
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            basicData.put(APP_VERSION, info.versionName);
            basicData.put(APP_BUILD, MobileUtils.Companion.getAppBuild(info));
        } catch (Exception ex) {
            // Empty
        }
    }

    /**
     * Each entry starts on a new line with an arrow: adding A then B yields a newline, " -> A", a
     * newline, " -> B".
     */
    public static void addToStackTrace(@NonNull String log) {
        stackTrace.append("\n -> ").append(log);
    }

    /**
     * Sends only the throwable's toString, which is class and message, not its stack. The report
     * still picks up the breadcrumb trail and reader data, because it is not a Login event.
     */
    public static UUID sendCaughtException(@NonNull Context context, Throwable exception) {
        HashMap<String, Object> exceptionReport = new HashMap<>();
        exceptionReport.put("exception", exception.toString());

        return sendRestReport(context, EventType.Exceptions, exceptionReport);
    }

    /**
     * Asks AccountRepository for the account and waits on a latch until the consumer runs,
     * blocking the calling thread. Slot 0 holds the user and slot 1 the operator flag. Slot 2
     * holds the operator mail for an operator account, otherwise the account mail. A null account
     * leaves all three null, and an interruption sets the flag to the string unknown.
     */
    private static void setUserInfo(@NonNull Context context, @NonNull HashMap<String, Object> report) {
        final Object[] info = new Object[3];
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Consumer<AccountInfo> consumer = new Consumer<AccountInfo>() {
            @Override
            public void accept(AccountInfo accountInfo) {
                if (accountInfo != null) {
                    info[0] = accountInfo.getUser();
                    info[1] = accountInfo.isOperator();
                    info[2] = accountInfo.isOperator() ? accountInfo.getOperatorMail() : accountInfo.getMail();
                }
                countDownLatch.countDown();
            }
        };
        AccountRepository.Companion.getAccountInfo(context, consumer);
        try {
            countDownLatch.await();
        } catch (InterruptedException ex) {
            info[1] = "unknown";
        }
        report.put(IS_OPERATOR, info[1]);
        report.put(EMAIL, info[2]);
        report.put(USER, info[0]);
    }

    /**
     * Returns the manifest application metadata, or null when the lookup fails. NewRelicReporter
     * also reads it for its endpoint override.
     */
    public static Bundle getAppMetaData(@NonNull Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Logger.logError(e);
            return null;
        }
    }

    public static void setServerDate(@NonNull Date serverDate) {
        NewRelicReport.serverDate = serverDate;
    }

    private static String getNewRelicEnvironment(@NonNull Context context, @NonNull EventType customEventName) {
        String eventName = customEventName.name();
        Bundle bundle = getAppMetaData(context);
        return (bundle != null && bundle.getBoolean("sr_pago_release_mode") ? eventName : eventName.concat("Sandbox"));
    }

    /**
     * Divides the server time in milliseconds by 1000 and writes the device timestamp only when
     * the two differ by less than an hour. Example: server 1,000,000 and device 1,003,000 differ
     * by 3,000, which is 0 hours, so the timestamp is written. Device 1,005,400 differs by 5,400,
     * which is 1 hour, so no timestamp key is written at all.
     */
    private static void addTimeStamp(@NonNull HashMap<String, Object> report) {
        long deviceTimestamp = LocaleUtils.getCurrentTimeStamp();
        if (serverDate == null) {
            report.put(TIMESTAMP, deviceTimestamp);
        } else {
            long serverTimestamp = serverDate.getTime() / 1000;
            long diff = Math.abs(serverTimestamp - deviceTimestamp);
            long hours = diff / 3600;
            if (hours < 1) {
                report.put(TIMESTAMP, deviceTimestamp);
            }
        }
    }

    /**
     * Returns an empty string for null and for any throwable whose cause chain contains an
     * UnknownHostException; the whole chain is checked before printing. Otherwise returns the full
     * printed stack trace, causes included.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        for (Throwable t = tr; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException) {
                return "";
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
