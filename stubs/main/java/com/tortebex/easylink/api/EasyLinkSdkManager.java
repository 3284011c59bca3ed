// Stand-in for the PAX D180 device SDK (EasyLink): the reader behind a Bluetooth address. It
// connects only to a bonded address, answers the tags it holds (its information, with defaults
// that setDeviceInfo changes, and the transaction data), and runs a transaction with the card that
// a test or the example presents through presentChipCard or presentSwipeCard.
package com.tortebex.easylink.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.gson.JsonObject;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.listener.FileDownloadListener;
import com.tortebex.easylink.listener.IDeviceStateChangeListener;
import com.tortebex.easylink.listener.IReportListener;
import com.tortebex.easylink.model.DataModel;
import com.tortebex.easylink.model.TLVDataObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import sr.pago.sdk.readers.pax.Utils.TransDataTag;
import sr.pago.sdk.utils.Logger;

/**
 * The device keeps one store of tags for both data types. getData writes the tag, 0x82 and a
 * two-byte length (the BER long form), then the value; the terminal model (tag 0102) is the
 * one-byte model code 0x23; setData with raw bytes reads configuration entries in the same
 * layout, with two-byte tags. startTransaction blocks its caller while the device waits for a card
 * (30 s) and reports its progress to the IReportListener on that thread; the card type is then 0
 * (none), 1 (stripe) or 3 (chip), and completeTransaction answers tag 9F27 from the online result
 * in tag 8A.
 */
public class EasyLinkSdkManager {

  public static final int SUCCESS = 0;
  public static final int ALREADY_CONNECTED = 1001;
  public static final int FAILURE = -1;

  private static final String TAG = "EasyLinkSdkManager";
  private static final long CARD_WAIT_SECONDS = 30;
  private static final String SERIAL_NUMBER = "0101";
  private static final String FIRMWARE_VERSION = "0119";
  private static final String BATTERY_LEVEL = "0124";
  private static final String AUTHORISATION_RESPONSE_CODE = "8A";

  private static final Object lock = new Object();
  private static final Map<String, byte[]> store = new HashMap<>();
  private static Card presentedCard;
  private static EasyLinkSdkManager instance;

  static {
    store.put(SERIAL_NUMBER, "D1800001".getBytes(StandardCharsets.US_ASCII));
    store.put("0102", new byte[]{0x23});
    store.put("0111", toBytes("01"));
    store.put("0112", toBytes("01"));
    store.put("0117", toBytes("0128"));
    store.put("0118", "EasyLink".getBytes(StandardCharsets.US_ASCII));
    store.put(FIRMWARE_VERSION, "1.00.00".getBytes(StandardCharsets.US_ASCII));
    store.put("0120", toBytes("0100"));
    store.put(BATTERY_LEVEL, toBytes("04"));
    store.put("0126", "RTOS".getBytes(StandardCharsets.US_ASCII));
    store.put("0127", "1.0".getBytes(StandardCharsets.US_ASCII));
  }

  private final TransDataTag transDataTag = new TransDataTag();
  private volatile String connectedAddress;
  private IDeviceStateChangeListener disconnectListener;
  private IReportListener reportListener;
  private boolean debugMode;
  private boolean transactionRunning;
  private boolean canceled;

  private EasyLinkSdkManager() {
  }

  public static synchronized EasyLinkSdkManager getInstance(Context context) {
    if (instance == null) {
      instance = new EasyLinkSdkManager();
    }
    return instance;
  }

  /** Sets the serial number, the firmware version and the battery level (0 to 4 quarters). */
  public static void setDeviceInfo(String serialNumber, String firmwareVersion, int batteryLevel) {
    synchronized (lock) {
      store.put(SERIAL_NUMBER, serialNumber.getBytes(StandardCharsets.US_ASCII));
      store.put(FIRMWARE_VERSION, firmwareVersion.getBytes(StandardCharsets.US_ASCII));
      store.put(BATTERY_LEVEL, toBytes(String.format(Locale.US, "%02d", batteryLevel)));
    }
  }

  /** Inserts a chip card whose EMV data (BER-TLV, in hex) the next transaction reads. */
  public static void presentChipCard(String emvTlvHex) {
    present(new Card(toBytes(emvTlvHex), null, null, null));
  }

  /** Swipes a card with these tracks (a null track reads as empty) in the next transaction. */
  public static void presentSwipeCard(String track1, String track2, String track3) {
    present(new Card(null, track1, track2, track3));
  }

  private static void present(Card card) {
    synchronized (lock) {
      presentedCard = card;
      lock.notifyAll();
    }
  }

  public void setDebugMode(boolean debugMode) {
    this.debugMode = debugMode;
  }

  /**
   * Unlike the real SDK, this opens no Bluetooth link: a bonded address is only recorded, so
   * connect succeeds with no reader switched on.
   */
  public int connect(DeviceInfo deviceInfo) {
    String address = deviceInfo.getAddress();
    if (address.equals(connectedAddress)) {
      return ALREADY_CONNECTED;
    }
    if (!BluetoothAdapter.checkBluetoothAddress(address) || !isBonded(address)) {
      log("connect: " + address + " no está vinculado");
      return FAILURE;
    }
    connectedAddress = address;
    log("connect: " + deviceInfo.getName() + " " + address);
    return SUCCESS;
  }

  private static boolean isBonded(String address) {
    Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    return bonded != null && bonded.stream().anyMatch(device -> device.getAddress().equals(address));
  }


  public int disconnect() {
    if (connectedAddress == null) {
      return FAILURE;
    }
    sendCancel();
    connectedAddress = null;
    log("disconnect");
    if (disconnectListener != null) {
      disconnectListener.onDisconnect();
    }
    return SUCCESS;
  }

  public int sendCancel() {
    if (connectedAddress == null) {
      return FAILURE;
    }
    synchronized (lock) {
      if (transactionRunning) {
        canceled = true;
        lock.notifyAll();
      }
    }
    return SUCCESS;
  }

  public void registerDisconnectStateListener(IDeviceStateChangeListener listener) {
    disconnectListener = listener;
  }

  public void registerReportListener(IReportListener listener) {
    reportListener = listener;
  }

  public int setData(DataModel.DataType type, List<TLVDataObject> tlvs, ByteArrayOutputStream out) {
    if (connectedAddress == null) {
      return FAILURE;
    }
    synchronized (lock) {
      for (TLVDataObject tlv : tlvs) {
        store.put(toHex(tlv.getTag()), tlv.getValue());
      }
    }
    log("setData " + type + " " + tlvs);
    return SUCCESS;
  }

  public int setData(DataModel.DataType type, byte[] tlvs, ByteArrayOutputStream out) {
    if (connectedAddress == null) {
      return FAILURE;
    }
    synchronized (lock) {
      for (int i = 0; i < tlvs.length; ) {
        int length = (tlvs[i + 3] & 0xFF) << 8 | tlvs[i + 4] & 0xFF;
        store.put(toHex(Arrays.copyOfRange(tlvs, i, i + 2)), Arrays.copyOfRange(tlvs, i + 5, i + 5 + length));
        i += 5 + length;
      }
    }
    log("setData " + type + " " + toHex(tlvs));
    return SUCCESS;
  }

  public int getData(DataModel.DataType type, byte[] tag, ByteArrayOutputStream out) {
    if (connectedAddress == null) {
      return FAILURE;
    }
    byte[] value;
    synchronized (lock) {
      value = store.get(toHex(tag));
    }
    if (value == null) {
      log("getData " + type + " " + toHex(tag) + ": sin valor");
      return FAILURE;
    }
    out.write(tag, 0, tag.length);
    out.write(0x82);
    out.write(value.length >> 8);
    out.write(value.length);
    out.write(value, 0, value.length);
    return SUCCESS;
  }

  public int startTransaction() {
    if (connectedAddress == null) {
      return FAILURE;
    }
    synchronized (lock) {
      for (byte[] tag : new byte[][]{transDataTag.getCardTypeTag(), transDataTag.getTrack1Tag(),
          transDataTag.getTrack2Tag(), transDataTag.getTrack3Tag(), transDataTag.getTransResultTag(),
          transDataTag.get9F27()}) {
        store.remove(toHex(tag));
      }
      canceled = false;
      transactionRunning = true;
    }
    report("searchMode", "Inserta o desliza la tarjeta", null);
    Card card = awaitCard();
    synchronized (lock) {
      if (card == null) {
        store.put(toHex(transDataTag.getCardTypeTag()), new byte[]{0});
        log("startTransaction: " + (canceled ? "cancelada" : "sin tarjeta"));
        return FAILURE;
      }
      if (card.chipData != null) {
        store.put(toHex(transDataTag.getCardTypeTag()), new byte[]{3});
        store.put(toHex(transDataTag.getTransResultTag()), card.chipData);
      } else {
        store.put(toHex(transDataTag.getCardTypeTag()), new byte[]{1});
        store.put(toHex(transDataTag.getTrack1Tag()), card.track1.getBytes(StandardCharsets.US_ASCII));
        store.put(toHex(transDataTag.getTrack2Tag()), card.track2.getBytes(StandardCharsets.US_ASCII));
        store.put(toHex(transDataTag.getTrack3Tag()), card.track3.getBytes(StandardCharsets.US_ASCII));
      }
    }
    report("readCardStatus", "Leyendo tarjeta", "3");
    return SUCCESS;
  }

  private Card awaitCard() {
    synchronized (lock) {
      long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(CARD_WAIT_SECONDS);
      long left;
      while (presentedCard == null && !canceled && (left = end - System.nanoTime()) > 0) {
        try {
          TimeUnit.NANOSECONDS.timedWait(lock, left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          canceled = true;
        }
      }
      transactionRunning = false;
      Card card = canceled ? null : presentedCard;
      if (card != null) {
        presentedCard = null;
      }
      return card;
    }
  }

  public int completeTransaction() {
    if (connectedAddress == null) {
      return FAILURE;
    }
    synchronized (lock) {
      boolean approved = Arrays.equals(store.get(AUTHORISATION_RESPONSE_CODE), "00".getBytes(StandardCharsets.US_ASCII));
      // The stub derives tag 9F27 from tag 8A alone: 0x40 (TC) when it holds "00", otherwise 0x00
      // (AAC). With a real chip, the card decides this in its second GENERATE AC.
      store.put(toHex(transDataTag.get9F27()), new byte[]{(byte) (approved ? 0x40 : 0x00)});
    }
    report("readCardStatus", "Retira la tarjeta", "8");
    return SUCCESS;
  }

  /**
   * Unlike the real SDK, nothing is sent to a reader: the file is only read locally, and progress
   * is reported as bytes read against its size.
   */
  public int fileDownLoad(String path, FileDownloadListener listener) {
    File file = new File(path);
    if (connectedAddress == null || !file.isFile()) {
      return FAILURE;
    }
    int length = (int) file.length();
    int offset = 0;
    byte[] buffer = new byte[4096];
    try (InputStream in = new FileInputStream(file)) {
      for (int read; (read = in.read(buffer)) > 0; ) {
        if (listener.cancelDownload()) {
          log("fileDownLoad cancelado en " + offset);
          return FAILURE;
        }
        offset += read;
        listener.onDownloadProgress(offset, length);
      }
    } catch (IOException e) {
      Logger.logError(e);
      return FAILURE;
    }
    log("fileDownLoad: " + path + " (" + length + " bytes)");
    return SUCCESS;
  }

  private void report(String currentStatus, String prompts, String cardStatus) {
    if (reportListener == null) {
      return;
    }
    JsonObject jsonData = new JsonObject();
    if (cardStatus != null) {
      jsonData.addProperty("status", cardStatus);
    }
    JsonObject report = new JsonObject();
    report.addProperty("prompts", prompts);
    report.addProperty("currentStatus", currentStatus);
    report.add("jsonData", jsonData);
    reportListener.onReport(report.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void log(String message) {
    if (debugMode) {
      Logger.logDebug(TAG, message);
    }
  }

  private static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(String.format("%02X", b));
    }
    return builder.toString();
  }

  private static byte[] toBytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  private static final class Card {
    final byte[] chipData;
    final String track1;
    final String track2;
    final String track3;

    Card(byte[] chipData, String track1, String track2, String track3) {
      this.chipData = chipData;
      this.track1 = track1 == null ? "" : track1;
      this.track2 = track2 == null ? "" : track2;
      this.track3 = track3 == null ? "" : track3;
    }
  }
}
