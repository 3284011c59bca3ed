// Stand-in for the QPOS/BBPOS card reader controller (device SDK): the controller of a card reader
// plugged into the audio jack or paired over Bluetooth. It connects only to a bonded Bluetooth
// address, or through the audio jack once the phone's audio is configured (autoconfig, with
// progress), reports the reader's info and battery, and runs a transaction with the card that a
// test or the example presents through presentSwipeCard or presentChipCard.
package com.cardreader.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import sr.pago.sdk.utils.TlvUtilities;

/**
 * Callbacks arrive on the main thread. A transaction: checkCard waits up to 30 s for a card
 * (onWaitingForCard). A swiped card is reported with its decoded tracks and ends there; an inserted
 * chip card is reported empty, and startEmv runs the kernel: set amount, terminal time, the choice
 * of application when the card has several, the PIN when the card's CVM asks for one, the online
 * request (the card's TLV with the chosen application and the terminal's amount, currency, date and
 * time), then the batch data and the result, approved only when the online result's tag 8A is "00".
 */
public class CardReaderController {

  public enum CheckCardResult { MSR, ICC }

  public enum TransactionResult { APPROVED, DECLINED }

  public enum Error { COMM_ERROR, TIMEOUT }

  public interface Listener {
    void onDeviceConnected();

    void onDeviceDisconnected();

    void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

    void onWaitingForCard();

    /** decodeData holds the swiped card's data; it is null for a chip card. */
    void onReturnCheckCardResult(CheckCardResult result, Hashtable<String, String> decodeData);

    void onRequestSetAmount();

    void onRequestTerminalTime();

    void onRequestSelectApplication(ArrayList<String> applications);

    void onRequestPinEntry();

    void onRequestOnlineProcess(String tlv);

    void onReturnBatchData(String tlv);

    void onReturnTransactionResult(TransactionResult result);

    void onError(Error error);

    void onAudioAutoConfigProgressUpdate(double percentage);

    void onAudioAutoConfigCompleted();
  }

  private static final long CARD_WAIT_MILLIS = 30_000;
  private static final long AUTOCONFIG_STEP_MILLIS = 200;
  private static final Object CARD_WAIT = new Object();
  private static final Object AUTOCONFIG = new Object();

  private static String serialNumber = "RD0000001";
  private static String firmwareVersion = "1.0.0";
  private static int batteryPercentage = 100;
  private static boolean audioNeedsAutoconfig;
  private static boolean audioConfigured;
  private static Card presentedCard;
  private static CardReaderController waiting;

  private final Listener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean connected;
  private Card card;
  private String amount;
  private String currencyCode;
  private String terminalTime;
  private String onlineTlv;

  public CardReaderController(Listener listener) {
    this.listener = listener;
  }

  /** Sets the reader's serial number, firmware version and battery level (percent). */
  public static void setDeviceInfo(String serialNumber, String firmwareVersion, int batteryPercentage) {
    CardReaderController.serialNumber = serialNumber;
    CardReaderController.firmwareVersion = firmwareVersion;
    CardReaderController.batteryPercentage = batteryPercentage;
  }

  /**
   * Whether this phone's audio jack needs autoconfig before it can talk to an audio reader; until
   * startAudioAutoConfig completes, startAudio fails with COMM_ERROR.
   */
  public static void setAudioNeedsAutoconfig(boolean needsAutoconfig) {
    audioNeedsAutoconfig = needsAutoconfig;
    audioConfigured = false;
  }

  /** Swipes a card with these tracks ("%B<pan>^<name>^<yymm><service code>...", "<pan>=<yymm><service code>..."). */
  public static void presentSwipeCard(String track1, String track2) {
    present(new Card(track1, track2, null, null));
  }

  /**
   * Inserts a chip card: its EMV data (BER-TLV, in hex) and the TLV of each of its applications
   * (tag 4F, the AID, and tag 50, the label shown to choose it).
   */
  public static void presentChipCard(String emvTlvHex, String... applicationTlvs) {
    present(new Card(null, null, emvTlvHex, applicationTlvs));
  }

  private static void present(Card card) {
    presentedCard = card;
    if (waiting != null) {
      waiting.readCard();
    }
  }

  public void connectBluetooth(String address) {
    if (!BluetoothAdapter.checkBluetoothAddress(address) || !isBonded(address)) {
      handler.post(() -> listener.onError(Error.COMM_ERROR));
      return;
    }
    connected = true;
    handler.post(listener::onDeviceConnected);
  }

  private static boolean isBonded(String address) {
    Set<BluetoothDevice> bonded = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    return bonded != null && bonded.stream().anyMatch(device -> device.getAddress().equals(address));
  }


  public void startAudio() {
    if (audioNeedsAutoconfig && !audioConfigured) {
      handler.post(() -> listener.onError(Error.COMM_ERROR));
      return;
    }
    connected = true;
    handler.post(listener::onDeviceConnected);
  }

  public void startAudioAutoConfig() {
    for (int step = 1; step <= 10; step++) {
      double percentage = step * 10;
      handler.postDelayed(() -> listener.onAudioAutoConfigProgressUpdate(percentage), AUTOCONFIG, step * AUTOCONFIG_STEP_MILLIS);
    }
    handler.postDelayed(() -> {
      audioConfigured = true;
      listener.onAudioAutoConfigCompleted();
    }, AUTOCONFIG, 10 * AUTOCONFIG_STEP_MILLIS);
  }

  public void stopAudioAutoConfig() {
    handler.removeCallbacksAndMessages(AUTOCONFIG);
  }

  public void disconnect() {
    if (connected) {
      cancelCheckCard();
      connected = false;
      handler.post(listener::onDeviceDisconnected);
    }
  }

  public void getDeviceInfo() {
    if (!connected) {
      handler.post(() -> listener.onError(Error.COMM_ERROR));
      return;
    }
    Hashtable<String, String> info = new Hashtable<>();
    info.put("uid", serialNumber);
    info.put("firmwareVersion", firmwareVersion);
    info.put("hardwareVersion", "1.0");
    info.put("batteryPercentage", String.valueOf(batteryPercentage));
    info.put("isCharging", "false");
    handler.post(() -> listener.onReturnDeviceInfo(info));
  }

  public void checkCard() {
    if (!connected) {
      handler.post(() -> listener.onError(Error.COMM_ERROR));
      return;
    }
    waiting = this;
    handler.post(listener::onWaitingForCard);
    handler.postDelayed(() -> {
      waiting = null;
      listener.onError(Error.TIMEOUT);
    }, CARD_WAIT, CARD_WAIT_MILLIS);
    if (presentedCard != null) {
      readCard();
    }
  }

  public void cancelCheckCard() {
    handler.removeCallbacksAndMessages(CARD_WAIT);
    if (waiting == this) {
      waiting = null;
    }
    card = null;
  }

  private void readCard() {
    Card read = presentedCard;
    presentedCard = null;
    cancelCheckCard();
    if (read.track2 != null) {
      handler.post(() -> listener.onReturnCheckCardResult(CheckCardResult.MSR, read.decodeTracks()));
    } else {
      card = read;
      handler.post(() -> listener.onReturnCheckCardResult(CheckCardResult.ICC, null));
    }
  }

  public void startEmv() {
    handler.post(listener::onRequestSetAmount);
  }

  /** amount in cents, currencyCode the ISO 4217 number, e.g. "484". */
  public void setAmount(String amount, String currencyCode) {
    this.amount = amount;
    this.currencyCode = currencyCode;
    handler.post(listener::onRequestTerminalTime);
  }

  /** time as yyMMddHHmmss. */
  public void sendTerminalTime(String time) {
    terminalTime = time;
    if (card.applications.length > 1) {
      ArrayList<String> labels = new ArrayList<>();
      for (String application : card.applications) {
        labels.add(TlvUtilities.hexToAscii(TlvUtilities.getTagValue("50", application)));
      }
      handler.post(() -> listener.onRequestSelectApplication(labels));
    } else {
      selectApplication(0);
    }
  }

  public void selectApplication(int index) {
    onlineTlv = card.tlv + (card.applications.length > 0 ? card.applications[index] : "")
        + "9F0206" + String.format(Locale.US, "%012d", Long.parseLong(amount))
        + "5F2A02" + String.format(Locale.US, "%04d", Integer.parseInt(currencyCode))
        + "9A03" + terminalTime.substring(0, 6) + "9F2103" + terminalTime.substring(6, 12);
    // CVM results (9F34): methods 01 to 05 verify a PIN, typed on the reader's keypad.
    String cvm = TlvUtilities.getTagValue("9F34", card.tlv);
    int method = cvm.isEmpty() ? 0 : Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F;
    if (method >= 1 && method <= 5) {
      handler.post(listener::onRequestPinEntry);
    }
    String tlv = onlineTlv;
    handler.post(() -> listener.onRequestOnlineProcess(tlv));
  }

  public void sendOnlineProcessResult(String tlv) {
    boolean approved = TlvUtilities.getTagValue("8A", tlv).equals("3030");
    String batch = onlineTlv + "8A02" + TlvUtilities.getTagValue("8A", tlv) + "9F2701" + (approved ? "40" : "00");
    card = null;
    handler.post(() -> listener.onReturnBatchData(batch));
    handler.post(() -> listener.onReturnTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
  }

  private static final class Card {
    final String track1;
    final String track2;
    final String tlv;
    final String[] applications;

    Card(String track1, String track2, String tlv, String[] applications) {
      this.track1 = track1;
      this.track2 = track2;
      this.tlv = tlv;
      this.applications = applications;
    }

    /** The swiped data the reader reports; it loads no encryption key, so tracks go as read. */
    Hashtable<String, String> decodeTracks() {
      String pan = track2.substring(0, track2.indexOf('='));
      String data = track2.substring(track2.indexOf('=') + 1);
      String[] fields = track1 == null ? new String[0] : track1.split("\\^");
      Hashtable<String, String> decoded = new Hashtable<>();
      decoded.put("maskedPAN", pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4));
      decoded.put("cardholderName", fields.length > 1 ? fields[1] : "");
      decoded.put("expiryDate", data.substring(0, 4));
      decoded.put("serviceCode", data.substring(4, 7));
      decoded.put("encTrack1", track1 == null ? "" : track1);
      decoded.put("encTrack2", track2);
      decoded.put("encTrack3", "");
      decoded.put("ksn", "");
      return decoded;
    }
  }
}
