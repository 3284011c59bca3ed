package sr.pago.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.MutableLiveData;

import com.srpago.sdkentities.reader.Definitions;
import com.srpago.sdkentities.reader.SrPagoDefinitions;
import com.srpago.sdkentities.reader.interfaces.PaymentListener;
import com.srpago.sdkentities.reader.model.database.ReaderInfo;
import com.srpago.sdkentities.utils.SingleLiveEvent;
import com.srpago.storagemanager.repository.AccountRepository;
import com.srpago.storagemanager.repository.ReaderRepository;

import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

import sr.pago.sdk.connection.WebServiceListener;
import sr.pago.sdk.interfaces.CancelOperationListener;
import sr.pago.sdk.interfaces.ReaderListener;
import sr.pago.sdk.interfaces.TMPaymentInfoListener;
import sr.pago.sdk.interfaces.TerminalListener;
import sr.pago.sdk.interfaces.UpdateReaderListener;
import sr.pago.sdk.model.SPResponse;
import sr.pago.sdk.model.dto.CardPaymentError;
import sr.pago.sdk.model.dto.ServerTime;
import sr.pago.sdk.model.repository.Repository;
import sr.pago.sdk.model.repository.RepositoryListener;
import sr.pago.sdk.model.responses.srpago.PaymentTokenInfoRS;
import sr.pago.sdk.object.Global;
import sr.pago.sdk.readers.BaseReader;
import sr.pago.sdk.readers.bbpos.BbposAudio;
import sr.pago.sdk.readers.bbpos.BbposBluetooth;
import sr.pago.sdk.readers.newland.NewlandME30;
import sr.pago.sdk.readers.pax.PaxD180;
import sr.pago.sdk.readers.qpos.QposAudio;
import sr.pago.sdk.readers.qpos.QposBluetooth;
import sr.pago.sdk.readers.view.RegisterReaderActivity;
import sr.pago.sdk.services.OperationsServices;
import sr.pago.sdk.services.PaymentService;
import sr.pago.sdk.services.ReaderConnectionService;
import sr.pago.sdk.utils.Logger;
import sr.pago.sdk.webserver.AndroidWebServer;

public class SrPagoTP {
  private static final String TAG = "SrPago";
  private static SrPagoTP srPago;
  private BaseReader reader;
  private ReaderListener readerListener;
  private String srPagoTransaction;
  private PaymentListener paymentListener;
  private SrPagoDefinitions.Reader mReaderType = SrPagoDefinitions.Reader.NO_READER;
  private String mReaderMAC = "";
  private HashMap<String, Object> additionalData;
  private Context context;

  private AndroidWebServer androidWebServer;
  /**
   * Fixed port used by both createServer and startServer.
   */
  private int port = 5960;
  public SingleLiveEvent<Boolean> mReaderConnectionLiveData = new SingleLiveEvent<>();
  public SingleLiveEvent<Boolean> mReaderStateLiveData = new SingleLiveEvent<>();


  /**
   * SrPago Singleton implementation
   */
  public static SrPagoTP getInstance() {
    // Lazy and unsynchronized: two threads calling this first at the same time could each create
    // an instance.
    if (srPago == null) {
      srPago = new SrPagoTP();
    }
    return srPago;
  }

  /**
   * Sets if the library should log info about its internal status.
   */
  public static void setLogEnable(boolean isEnable) {
    Logger.enableLog(isEnable);
  }

  public BaseReader getReader() {
    return reader;
  }

  /**
   * Before start connecting an SrPago reader, is mandatory to prepare it, this implies to specify
   * which type of reader is going to be used, indicating it with its corresponding enum at the reader
   * type selected {@link SrPagoDefinitions.Reader}.
   *
   * @param readerType enum which indicates the reader that is going to be used, check the enums as
   *                   an example {@link SrPagoDefinitions.Reader#PAX_D180}, {@link
   *                   SrPagoDefinitions.Reader#NEWLAND_ME30}, {@link SrPagoDefinitions.Reader#QPOS_AUDIO_READER},
   *                   {@link SrPagoDefinitions.Reader#QPOS_BLUETOOTH_READER}, {@link
   *                   SrPagoDefinitions.Reader#BBPOS_AUDIO_READER}, {@link SrPagoDefinitions.Reader#BBPOS_BLUETOOTH_READER}
   */
  public void prepareReaderType(@NotNull SrPagoDefinitions.Reader readerType) {
    mReaderType = readerType;
  }

  /**
   * Returns the current reader type, it should not be null.
   *
   * @return {@link SrPagoDefinitions.Reader} corresponding to the current reader type.
   */
  @NonNull
  public SrPagoDefinitions.Reader requireReaderType() {
    return mReaderType;
  }

  /**
   * For Bluetooth readers, indicate the unique MAC address of the reader that is going to be used.
   *
   * @param macAddress the reader MAC address.
   */
  public void setBluetoothAddress(String macAddress) {
    mReaderMAC = macAddress;
  }

  /**
   * Returns the MAC address of the Bluetooth reader, falling back to the stored one when none was set.
   *
   * @return {@link String} as the bluetooth device MAC.
   */
  public String getReaderMAC(Context context) {
    // An explicitly set address takes priority; the stored "bluetooth_address" preference is only
    // consulted while the in-memory value is empty.
    if (mReaderMAC.isEmpty()) {
      return Global.getStringKey(context, "bluetooth_address");
    } else {
      return mReaderMAC;
    }
  }

  private void clearBluetoothAddress () {
    mReaderMAC = "";
  }

  /**
   * Updates the reader with the given firmware file.
   *
   * @param deviceId name of the firmware file
   * @param file     path of the firmware file
   */
  public void updateReader(String deviceId, String file, UpdateReaderListener listener) {
    reader.updateReader(deviceId, file, listener);
  }

  /**
   * Creates the web server on port 5960 if it doesn't exist yet.
   *
   * @param context is the context used from the app that is creating the server.
   */
  public void createServer(Context context) {
    this.context = context.getApplicationContext();
    if (androidWebServer == null) {
      androidWebServer = new AndroidWebServer(port, context);
    }
  }

  public void setTerminalListener(TerminalListener terminalListener) {
    // Requires createServer first; unlike the methods below, this has no null check.
    androidWebServer.setTerminalListener(terminalListener);
  }

  /**
   * Start the server port for transactions.
   *
   * @param context          is the context used from the app that is creating the server.
   * @param terminalListener is the callback for the server results
   */
  public void startServer(Context context, TerminalListener terminalListener) {
    if (androidWebServer != null) {
      androidWebServer.setTerminalListener(terminalListener);
      // Does nothing unless createServer ran first.
      androidWebServer.startServer(port);
    }
  }

  /**
   * Stop the server port for transactions.
   */
  public void stopServer() {
    if (androidWebServer != null) {
      androidWebServer.stopServer();
    }
  }

  /**
   * Used to validate is the server is started.
   *
   * @return Boolean val if the server is started
   */
  public boolean isServerStarted() {
    if (androidWebServer != null) {
      return androidWebServer.isServerStarted();
    }
    return false;
  }

  /**
   * Defines a display name for the terminal with server enabled.
   *
   * @param deviceName is the name that the user wants to use to identify the specific terminal.
   */
  public void setDeviceName(String deviceName) {
    // Uses the context stored by other methods (createServer, startReader, isReaderPaired, ...); it
    // is null until one of them has run.
    Global.setStringKey(context, "key_terminal_name", deviceName);
  }

  /**
   * Returns the terminal default name for client.
   *
   * @return Display name from the remote terminal, default is `terminal_srpago_1`.
   */
  public String getDeviceName() {
    String deviceName = Global.getStringKey(context, "key_terminal_name");
    // "pxlNull" is treated like an empty value, and the default name is written back so later
    // reads return it directly.
    if (deviceName.equals("pxlNull") || deviceName.isEmpty()) {
      deviceName = "terminal_srpago_1";
      setDeviceName(deviceName);
    }
    return deviceName;
  }

  /**
   * Sets the terminal identifier for who intends to make the payment.
   *
   * @param deviceId is the unique identifier for the point of sale.
   */
  public void setDeviceId(String deviceId) {
    Global.setStringKey(context, "key_terminal_device_id", deviceId);
  }

  /**
   * Returns the terminal id used for client to send the payment.
   *
   * @return Unique identifier for the remote terminal.
   */
  public String getDeviceId() {
    return Global.getStringKey(context, "key_terminal_device_id");
  }

  /**
   * Returns device´s IP address that is running the server.
   *
   * @return the server IP address, or `0.0.0.0` if the server was not created.
   */
  public String getDeviceIp() {
    if (androidWebServer != null) {
      return androidWebServer.getIp();
    }
    return "0.0.0.0";
  }

  /**
   * Returns device´s SSID where running the server.
   *
   * @return the SSID name if the server was created, if not `NA`.
   */
  public String getWifiName() {
    if (androidWebServer != null) {
      return androidWebServer.getWifiSsid();
    } else {
      return "NA";
    }
  }

  public boolean isPaying() {
    return true;
  }

  /**
   * Use to register the custom App delegate that would receive the remote requests to process.
   *
   * @param context          is the context used from the app that is creating the server.
   * @param terminalListener is the callback for the server results
   */
  public void updateTerminalListener(Context context, TerminalListener terminalListener) {
    if (androidWebServer != null) {
      androidWebServer.updateTerminalListener(terminalListener);
    }
  }

  /**
   * A method to get information about the payment token represented by the QR or NFC payment field.
   *
   * @param paymentToken      is the string obtained from the payment field.
   * @param tmPaymentInfoListener the listener interface to get the response and error result.
   * Usage:
   *       srPagoTP.getPaymentTokenInfo(paymentToken, new TMPaymentInfoListener() {
   *              @Override
   *              public void onPaymentTokenInfoSuccess(@NonNull PaymentTokenInfoRS paymentInfo) {
   *                      Log.e("SrPagoTP", "PAYMENT TOKEN INFO SUCCESS");
   *              }
   *              @Override
   *              public void onError(String message, SrPagoDefinitions.Error error) {
   *                      Log.e("SrPagoTP", "PAYMENT TOKEN INFO ERROR");
   *              }
   *        });
   */
  public void getPaymentTokenInfo(String paymentToken, TMPaymentInfoListener tmPaymentInfoListener) {
    PaymentService.getTokenInfo(context, paymentToken, new WebServiceListener() {
      @Override
      public void onSuccess(int callback, SPResponse spResponse, int operation) {
        // Only the first item of the response is used and cast to PaymentTokenInfoRS; an empty
        // item list would throw here.
        tmPaymentInfoListener.onPaymentTokenInfoSuccess((PaymentTokenInfoRS) spResponse.getItems().get(0));
      }

      @Override
      public void onError(int code, SPResponse response, int status) {
        Logger.logWarning(TAG, "onError");
        // Every failure is reported as NO_INTERNET, whatever the code or status.
        tmPaymentInfoListener.onError("Error al encontrar el pago enviado", SrPagoDefinitions.Error.NO_INTERNET);
      }
    });
  }

  /**
   * Activate the manner of operate the reader. Required before make any other operation.
   *
   * @param context        the reader is started with its application context
   */
  public void startReader (@NonNull Context context, @NonNull ReaderListener readerListener) {
    this.readerListener = readerListener;
    this.context = context.getApplicationContext();
    // An existing reader is reused even if prepareReaderType has since chosen another type;
    // clearReaderVinculation sets it to null so the next call builds a new one.
    if (reader == null) {
      switch (mReaderType) {
        case QPOS_AUDIO_READER:
          reader = new QposAudio(context);
          break;
        case QPOS_BLUETOOTH_READER:
          reader = new QposBluetooth(context);
          break;
        case BBPOS_AUDIO_READER:
          reader = new BbposAudio(context);
          break;
        case BBPOS_BLUETOOTH_READER:
          reader = new BbposBluetooth(context);
          break;
        case PAX_D180:
          reader = new PaxD180(context);
          break;
        case NEWLAND_ME30:
          reader = new NewlandME30(context);
          break;
        // NO_READER and any unmapped type end here without creating a reader, so later calls that
        // use the reader directly will fail.
        default:
          this.readerListener.onError(SrPagoDefinitions.Error.INVALID_READER);
          return;
      }
    }

    // We use the same listener in the SrPagoTP wrapper and in the reader.
    reader.setReaderListener(readerListener);
    // The application context is handed to the reader so it does not keep a reference to a
    // short-lived Activity.
    reader.startReader(context.getApplicationContext());
  }

  /**
   * Stop the current reader, the SDK will not be able to talk to it anymore, unless it is started
   * again.
   */
  public void stopReader() {
    if (reader != null) {
      reader.stopReader();
    }
  }

  /**
   * If an Audio Reader is being used, calling this method will cause the SDK to register a
   * disconnection event.
   */
  public void registerAudioDisconnection() {
    if (reader instanceof BbposAudio) {
      ((BbposAudio) reader).onAudioDeviceUnplugged();
    } else if (reader instanceof QposAudio) {
      ((QposAudio) reader).onReaderDisconnected();
    }
  }

  /**
   * Resets the current reader.
   */
  public void resetReader() {
    reader.resetReader();
  }

  /***
   * Reset the reader and delete information saved locally, the next time the {@link #startReader(Context, ReaderListener)}
   * is called, it will be as it was a first time connecting a reader.
   * @param context
   */
  public void clearReaderVinculation(@NonNull Context context) {
    Logger.logDebug(TAG, "clearReaderVinculation");

    this.context = context;

    // The reader is stopped before its type, stored records and Bluetooth address are cleared, and
    // it is set to null last so stopReader can still reach it.
    stopReader();
    mReaderType = SrPagoDefinitions.Reader.NO_READER;

    ReaderRepository.Companion.deleteReaders(context);
    // Clears the PAX configuration flag so a later PAX reader goes through setup again.
    Global.clearPreference(context,"key_pax_configured");
    Global.clearPreference(context, "bluetooth_address");

    clearBluetoothAddress();
    reader = null;
  }

  /**
   * A method to check if the current reader is still initialized,
   * this use case could be before a transaction.
   *
   * @return boolean.
   */
  public boolean isReaderConnected() {
    Logger.logDebug(TAG, "isReaderConnected");

    if (reader != null) {
      return reader.isReaderConnected();
    }

    return false;
  }

  /**
   * Asks the reader for its info, the result is sent to the given listener.
   */
  public void getReaderInfo(ReaderListener readerListener) {
    if (reader != null) {
      // This replaces the reader's listener, so later reader events go to this listener instead of
      // the one passed to startReader, while this class keeps the old one.
      reader.setReaderListener(readerListener);
      reader.getReaderInfo();
    }
  }

  /**
   * Method that returns true if a reader is paired in db.
   *
   * @return boolean.
   */
  public boolean isReaderPaired(Context context) {
    this.context = context;
    return ReaderRepository.Companion.isReaderInDB(context);
  }

  /**
   * Set up the reader energy saving mode. Only applicable to Bluetooth and PAX D180 readers that are
   * connected, otherwise {@link SrPagoDefinitions.Error#INVALID_CMD} is reported.
   *
   * @param mode the energy mode to set.
   */
  public void setEnergyMode(SrPagoDefinitions.EnergyMode mode) {
    Logger.logDebug(TAG, "setEnergyMode");

    if (reader != null) {
      // Only the Bluetooth and PAX D180 types accept an energy mode; every other path reports
      // INVALID_CMD, and only when a listener was registered.
      switch (mReaderType) {
        case QPOS_BLUETOOTH_READER:
        case BBPOS_BLUETOOTH_READER:
        case PAX_D180:
          if (reader.isReaderConnected()) {
            reader.setEnergyMode(mode);
          } else if (readerListener != null) {
            readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
          }
          break;
        default:
          if (readerListener != null) {
            readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
          }
          break;
      }
    } else if (readerListener != null) {
      readerListener.onError(SrPagoDefinitions.Error.INVALID_CMD);
    }
  }

  /**
   * Sets the context for the reader, meant to be used to update the context when the user changes
   * the current activity or tab. {@link #startReader(Context, ReaderListener)} must have been called
   * before.
   *
   * @param context for the reader to use from now on
   */
  public void setContext(@NonNull Context context) {
    reader.setContext(context);
  }

  /**
   * This function saves the reader extras to the shared preferences and the reader information
   * to the database.
   *
   * @param context    is the context
   * @param readerInfo object to store in BD
   */
  public void saveReaderInfo(Context context, @NotNull ReaderInfo readerInfo) {
    Global.setStringKey(context, "deviceInfo", readerInfo.getExtras());
    // valueOf throws IllegalArgumentException if the stored type string is not an exact enum
    // constant name.
    mReaderType = SrPagoDefinitions.Reader.valueOf(readerInfo.getType());
    // The MAC set through setBluetoothAddress overwrites whatever the info carried; when none was
    // set this writes an empty string.
    readerInfo.setMac(mReaderMAC);
    Global.setStringKey(context, "bluetooth_address", mReaderMAC);
    ReaderRepository.Companion.insertReaderInfo(context, readerInfo);
  }

  /**
   * @param context    is the context
   * @param readerInfo is the new info to update
   */
  public void updateReaderInfo(@NotNull Context context, @NotNull ReaderInfo readerInfo) {
    Global.setStringKey(context, "deviceInfo", readerInfo.getExtras());
    mReaderType = SrPagoDefinitions.Reader.valueOf(readerInfo.getType());
    readerInfo.setMac(mReaderMAC);
    ReaderRepository.Companion.updateReaderInfo(context, readerInfo);
  }

  /**
   * @param context is the app´s context
   * @return a LiveData wrapper of the reader info obtained from the repository.
   */
  public MutableLiveData<ReaderInfo> requestReaderInfo(Context context) {
    // Starts the lookup; the result arrives later through the shared LiveData returned next.
    ReaderRepository.Companion.getReaderInfo(context);
    return ReaderRepository.Companion.getGetReaderInfoLiveData();
  }

  public void requestReaderInfo(Context context, Consumer<ReaderInfo> consumer) {
    ReaderRepository.Companion.getReaderInfo(context, consumer);
  }

  /**
   * Initialize reader service for pairing, unpairing or reviewing current state.
   *
   * @param context the application´s context
   * @return LiveData used to monitor if the reader is connected.
   */
  public SingleLiveEvent<Boolean> startReaderService(Context context) {
    // The instance is not kept; connection results are expected on mReaderConnectionLiveData.
    new ReaderConnectionService(context);
    return mReaderConnectionLiveData;
  }

  /**
   * This method is used to start the reader registration activity, after calling this method and
   * registering your reader you can read the reader data with {@link #requestReaderInfo(Context)}.
   * onActivityResult will be called when the {@link RegisterReaderActivity} is finished.
   *
   * @param activity    current activity
   * @param requestCode to start the activity
   */
  public void pairReader(Activity activity, int requestCode) {
    Intent intent = new Intent(activity, RegisterReaderActivity.class);
    activity.startActivityForResult(intent, requestCode);
  }

  /**
   * This method is used to start the reader registration activity,
   * after calling this method and registering your reader you can read the reader data with {@link #requestReaderInfo(Context)}.
   * The given key is sent to the activity as a boolean extra set to true.
   *
   * @param activity current activity
   * @param key      param for initial configuration
   */
  public void pairReaderInitial(Activity activity, String key) {
    Intent intent = new Intent(activity, RegisterReaderActivity.class);
    // The key is sent as a boolean extra set to true, with no request code, so no result comes
    // back.
    intent.putExtra(key, true);
    activity.startActivity(intent);
  }

  /**
   * @return a MutableLiveData wrapper of the reader state
   */
  public MutableLiveData<Boolean> getReaderStateLiveData() {
    return mReaderStateLiveData;
  }

  /**
   * Used to update the stored reader battery status
   *
   * @param context is the current context.
   * @param batteryLevel is the battery level
   */
  public void updateReaderBattery(@NotNull Context context, @NotNull String batteryLevel){
    ReaderRepository.Companion.updateReaderBattery(context, batteryLevel);
  }

  /**
   * Start a payment by using the current reader, events will be sent to paymentListener. Before
   * calling this, {@link #startReader(Context, ReaderListener)} must be called for the device, this
   * method must be called for each transaction to start.
   *
   * @param total    amount to charge to the customer, includes tip
   * @param tip      amount to charge as a tip to the customer
   * @param reference String used to identify the transaction in the server
   * @param paymentListener Which must specify the implementation of {@link PaymentListener}.
   */
  public void makePayment(double total, double tip, String reference,
                          @NonNull PaymentListener paymentListener) throws Exception {
    Log.e(TAG, "makePayment");
    // An empty affiliation and no additional data or payment token are passed on.
    makePayment(total, tip, reference, "", paymentListener, null);
  }

  /**
   * Same as {@link #makePayment(double, double, String, PaymentListener)} with the possibility to
   * include additional data in the request to SrPago servers
   *
   * @param total    amount to charge to the customer, includes tip
   * @param tip      amount to charge as a tip to the customer
   * @param reference String used to identify the transaction in the server
   * @param paymentListener Listener {@link PaymentListener}.
   * @param additionalData a HashMap which will be handed to the reader for the payment
   */
  public void makePayment(double total,
                          double tip,
                          String reference,
                          @NonNull PaymentListener paymentListener,
                          HashMap<String, Object> additionalData) throws Exception {
    makePayment(total, tip, reference, "", paymentListener, additionalData);
  }

  /**
   * This method just specifies the affiliation number for the transaction.
   *
   * @param affiliation an affiliation number.
   */
  public void makePayment(
      double total,
      double tip,
      String reference,
      String affiliation,
      @NonNull PaymentListener paymentListener,
      HashMap<String, Object> additionalData) throws Exception {
    makePayment(
        total,
        tip,
        reference,
        affiliation,
        paymentListener,
        additionalData,
        null
    );
  }

  /**
   * This method just specifies the affiliation number and paymentToken for the transaction.
   *
   * @param affiliation an affiliation number.
   * @param paymentToken the transaction paymentToken.
   */
  public void makePayment(double total,
                          double tip,
                          String reference,
                          String affiliation,
                          @NonNull PaymentListener paymentListener,
                          HashMap<String, Object> additionalData,
                          String paymentToken) {
    Logger.logDebug(TAG, "makePayment");
    Consumer<Pair<String, String>> tokenConsumer;
    // Kept so cancelPayment and the server-time error path can notify the same listener later.
    this.paymentListener = paymentListener;
    this.additionalData = additionalData;

    // Both the reader and its listener are required; the listener is only assigned by startReader,
    // so this is the check that startReader has run.
    if ((reader != null) && (readerListener != null)) {
      if (reader.isReaderConnected()) {
        // The transaction is prepared before the busy check, so prepareTransaction runs even when
        // the reader then reports READER_BUSY.
        reader.prepareTransaction();
        if (!reader.isReading()) {
          tokenConsumer = new Consumer<Pair<String, String>>() {
            @Override
            public void accept(Pair<String, String> result) {
              if (result != null) {
                // Validate if the bearer token is expired
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(Definitions.Companion.TIMESTAMP(), Locale.US);

                simpleDateFormat.setTimeZone(TimeZone.getTimeZone(Definitions.Companion.GMT()));
                try {
                  // The second element of the pair is the expiration timestamp; if it does not
                  // match the expected pattern, the payment ends with NO_TOKEN.
                  Date currentDate = simpleDateFormat.parse(result.component2());
                  Calendar currentTime = Calendar.getInstance();
                  Calendar dateExpirationTime = Calendar.getInstance();
                  dateExpirationTime.setTime(currentDate);
                  // Only a strictly later expiration counts as valid: an expiration equal to the
                  // current instant compares as 0 and falls to the token-expired branch. The
                  // comparison uses the device clock against a timestamp parsed in the fixed zone
                  // from Definitions.
                  if (currentTime.compareTo(dateExpirationTime) == -1) {
                    // The token is not expired, call payment
                    reader.setAdditionalData(additionalData);
                    reader.startTransaction(total, tip, reference, affiliation, paymentListener, paymentToken);
                  } else {   // The token has expired
                    reader.onPaymentError(SrPagoDefinitions.Error.TOKEN_EXPIRED, "El token ha expirado.");
                  }
                } catch (ParseException e) {
                  e.printStackTrace();
                  reader.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token válido.");
                } catch (NullPointerException exception) {
                  exception.printStackTrace();
                  reader.onPaymentError(SrPagoDefinitions.Error.UNKNOWN, "Sucedió un error desconocido");
                }
              } else {
                // No token
                reader.onPaymentError(SrPagoDefinitions.Error.NO_TOKEN, "No se cuenta con un token válido.");
              }
            }
          };
          // The token lookup is asynchronous; the actual transaction only starts inside the
          // consumer, after this method has returned. It relies on the stored context, which
          // startReader sets (as do createServer, clearReaderVinculation, isReaderPaired and
          // makeRefund).
          AccountRepository.Companion.getBearerTokenAndExpiration(context, tokenConsumer);
        } else {
          // The reader is already busy with an operation
          reader.onPaymentError(SrPagoDefinitions.Error.READER_BUSY, context.getString(R.string.reader_busy));
        }
      } else {
        reader.onPaymentError(SrPagoDefinitions.Error.NO_READER_CONNECTED, "Favor de conectar un lector para poder realizar un cobro.");
      }
    } else {
      // Thrown when no reader exists or startReader was never called, since startReader is what
      // sets readerListener.
      throw new InvalidParameterException("Please make sure you configured a reader and called setSrpagoListener() before calling prepareTransaction()");
    }
  }

  /**
   * Select how many months to activate for the current transaction.
   *
   * @param month The months to activate
   */
  public void selectMonths(int month) {
    if (reader != null) {
      reader.onMonthsSelected(month);
    }
  }

  /**
   * Tries to cancel the current transaction and notifies the payment listener with
   * {@link SrPagoDefinitions.Status#ON_TRANSACTION_CANCELED}.
   *
   * @see #makePayment(double, double, String, PaymentListener) 
   */
  public void cancelPayment() {
    if (reader != null) {
      reader.cancelTransaction();
    }
    // The listener is told the payment was canceled even when no reader exists to cancel anything.
    if (paymentListener != null) {
      paymentListener.onUpdateMessage(SrPagoDefinitions.Status.ON_TRANSACTION_CANCELED,null);
    }
  }

  /**
   * Unlike cancelPayment, this never notifies the payment listener.
   */
  public void cancelPaymentIfExists() {
    if (reader != null) {
      reader.cancelTransaction();
    }
  }

  /**
   * Starts the process to create a refund to the card linked to the payment with `transactionId`.
   * The result is sent to the given listener.
   *
   * @param context          is the application context
   * @param transactionId    is the id of the transaction to be refunded
   * @param cancelOperationListener listener for the operation results
   */
  public void makeRefund(Context context, String transactionId, sr.pago.sdk.interfaces.CancelOperationListener cancelOperationListener) {
    this.context = context;
    OperationsServices.cancelOperation(context, cancelOperationListener, transactionId);
  }

  /**
   * Information about last status which the reader was throwing.
   *
   * @see PaymentListener#onUpdateMessage(SrPagoDefinitions.Status, String)
   */
  public SrPagoDefinitions.Status getLastStatus() {
    return reader.getLastKnownStatus();
  }

  public void setLastTransaction(String transaction) {
    srPagoTransaction = transaction;
  }

  /**
   * This function may be called to get the last transaction
   *
   * @return the last transaction as it was set
   */
  public String getLastTransaction() {
    return srPagoTransaction;
  }

  /**
   * Allow or block band cards
   *
   * @param allowed Allow or block band cards boolean flag.
   */
  public void setBandCardPreference(boolean allowed) {
    reader.setBandCardAllowed(allowed);
  }

  /**
   * Minimum amount that allows MSIs
   *
   * @param amount minimum amount as double
   */
  public void setMinMSIAmount(double amount) {
    reader.setMinMSIAmount(amount);
  }

  public void requestServerTime(Context context) {
    String format = "yyyyMMddHHmmss";
    new Repository(context).getServerTIme(new RepositoryListener<ServerTime>() {
      @Override
      public void onSuccess(@Nullable ServerTime serverTime) {
        // With no reader started (or after clearReaderVinculation) the time has nowhere to go.
        if (reader == null) {
          return;
        }
        if (serverTime != null && serverTime.getCurrentDate() != null) {
          reader.saveServerTimeResponse(serverTime.getCurrentDate());
        } else {
          // Without a server date the device clock is used, formatted as yyyyMMddHHmmss, for
          // example 20240131235959.
          reader.saveServerTimeResponse(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
        }
      }

      @Override
      public void onError(@NonNull String code, String reason) {
        if (reader != null) {
          reader.saveServerTimeResponse(new SimpleDateFormat(format, Locale.US).format(Calendar.getInstance().getTime()));
        }else if (paymentListener != null){
          paymentListener.onPaymentError(SrPagoDefinitions.Error.INVALID_READER, "Error de conexión con el lector, reintente");
        }
      }

      @Override
      public void onError(CardPaymentError rs) {

      }
    });
  }

  /**
   * Sets the credentials used by the SDK
   *
   * @param user   credential key
   * @param secret credential secret
   */
  public static void setCredentials(String user, String secret) {
    // Credentials are held statically and apply to all SDK calls that follow.
    Definitions.Companion.setCredentials(user, secret);
  }

  public static void clearCredentials(Context context) {
    // Clears every stored preference through Global, not only the credentials.
    Global.clearAll(context);
  }

  // Deprecated API, kept for compatibility.
  @Deprecated
  public void resetPos() {
    resetReader();
  }

  @Deprecated
  public void setInit(boolean init) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public boolean readerIsInit() {
    return this.isReaderConnected();
  }

  @Deprecated
  public void callPayment(PaymentListener paymentListener) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported, please use" +
        " prepareTransaction(double, double, String, PaymentListener)}  or any of its variants instead.");
  }

  @Deprecated
  public void devolutionWithId(String token) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported, please use" +
        " makeRefund(Context, String, CancelOperationListener) instead");
  }

  @Deprecated
  public void cancelTransaction(SrPagoDefinitions.Status status) {
    cancelPayment();
  }

  @Deprecated
  public void sendAPDU(String APDU) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public void readEMVOffline() throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public void setListenertoReader(ReaderListener readerListener) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public void activateMonths(int months) {
    selectMonths(months);
  }

  @Deprecated
  public void init(Application app) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public Context getContext() throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported.");
  }

  @Deprecated
  public static void canLog(boolean flag) {
    setLogEnable(flag);
  }

  @Deprecated
  public void initReader(Context context) throws NoSuchMethodException {
    throw new NoSuchMethodException("This method is deprecated and no longer supported. please use " +
        "startReader(Context, SrPagoListener)");
  }
}
