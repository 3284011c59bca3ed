// Stand-in for the Newland ME30 device SDK: a connected reader and its modules (card reader, swiper,
// EMV kernel and screen). Events go through the handler the listener's getUIHandler gives.
package com.newland.me;

import android.os.Handler;

import com.newland.mtype.BatteryInfoResult;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.Device;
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
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sr.pago.sdk.utils.Logger;

final class ME30Device implements Device {

  private static final String TAG = "ME30Device";

  private final DeviceEventListener<ConnectionCloseEvent> closeListener;
  private final Handler closeHandler;
  private final CardReader cardReader = this::openCardReader;
  private final Swiper swiper = this::readPlainResult;
  private final EmvModule emvModule = EmvController::new;
  private final LCD lcd = this::setMainScreenText;
  private volatile boolean alive = true;
  private boolean canceled;
  private Card swiped;
  private Card inserted;

  ME30Device(DeviceEventListener<ConnectionCloseEvent> closeListener) {
    this.closeListener = closeListener;
    closeHandler = closeListener.getUIHandler();
  }

  @Override
  public Object getStandardModule(ModuleType type) {
    switch (type) {
      case COMMON_CARDREADER:
        return cardReader;
      case COMMON_SWIPER:
        return swiper;
      case COMMON_EMV:
        return emvModule;
      case COMMON_LCD:
        return lcd;
      default:
        return null;
    }
  }

  @Override
  public void cancelCurrentExecute() {
    synchronized (ME30Driver.lock) {
      canceled = true;
      ME30Driver.lock.notifyAll();
    }
  }

  @Override
  public DeviceInfo getDeviceInfo() {
    return new DeviceInfo(ME30Driver.serialNumber, ME30Driver.appVersion, ME30Driver.bootVersion);
  }

  @Override
  public BatteryInfoResult getBatteryInfo() {
    return new BatteryInfoResult(ME30Driver.electricBattery, ME30Driver.chargeStatus, ME30Driver.usbStatus);
  }

  @Override
  public boolean isAlive() {
    return alive;
  }

  void close() {
    alive = false;
    deliver(closeListener, closeHandler, new ConnectionCloseEvent());
  }

  private void setMainScreenText(byte[] text) {
    // The LCD module here only logs the text; a real reader shows it on its screen.
    Logger.logDebug(TAG, "Pantalla: " + new String(text, StandardCharsets.UTF_8));
  }

  private void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String message, CardRule rule,
                              DeviceEventListener<OpenCardReaderEvent> listener) {
    setMainScreenText(message.getBytes(StandardCharsets.UTF_8));
    Handler handler = listener.getUIHandler();
    synchronized (ME30Driver.lock) {
      canceled = false;
    }
    new Thread(() -> deliver(listener, handler, awaitCard(unit.toNanos(timeout))), "ME30 card reader").start();
  }

  private OpenCardReaderEvent awaitCard(long timeoutNanos) {
    synchronized (ME30Driver.lock) {
      long end = System.nanoTime() + timeoutNanos;
      long left;
      while (ME30Driver.presentedCard == null && !canceled && (left = end - System.nanoTime()) > 0) {
        try {
          TimeUnit.NANOSECONDS.timedWait(ME30Driver.lock, left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          canceled = true;
        }
      }
      Card card = canceled ? null : ME30Driver.presentedCard;
      if (card == null) {
        return new OpenCardReaderEvent(false, canceled, null);
      }
      ME30Driver.presentedCard = null;
      if (card.chipData != null) {
        inserted = card;
        return new OpenCardReaderEvent(true, false, new ModuleType[]{ModuleType.COMMON_ICCARD});
      }
      swiped = card;
      return new OpenCardReaderEvent(true, false, new ModuleType[]{ModuleType.COMMON_SWIPER});
    }
  }

  private SwipResult readPlainResult(SwiperReadModel... models) {
    List<SwiperReadModel> read = Arrays.asList(models);
    return new SwipResult(SwipResultType.SUCCESS,
        read.contains(SwiperReadModel.READ_FIRST_TRACK) ? swiped.track1.getBytes(StandardCharsets.US_ASCII) : null,
        read.contains(SwiperReadModel.READ_SECOND_TRACK) ? swiped.track2.getBytes(StandardCharsets.US_ASCII) : null);
  }

  private static <E> void deliver(DeviceEventListener<E> listener, Handler handler, E event) {
    if (handler != null) {
      handler.post(() -> listener.onEvent(event, handler));
    } else {
      listener.onEvent(event, null);
    }
  }

  /**
   * The kernel reads the inserted card, adds the terminal's data (amounts, date, type, serial number,
   * unpredictable number), asks for the online answer with the card's ARQC (9F27 = 80), and after
   * secondIssuance ends with TC (40) for response code "00", else AAC (00).
   */
  private final class EmvController implements EmvTransController {

    private final EmvControllerListener listener;
    private SecondIssuanceRequest answer;

    EmvController(EmvControllerListener listener) {
      this.listener = listener;
    }

    @Override
    public void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline) {
      Map<String, byte[]> data = parseTlv(inserted.chipData);
      data.put("9F02", numeric(amount));
      data.put("9F03", numeric(otherAmount));
      data.put("9A", toBytes(new SimpleDateFormat("yyMMdd", Locale.US).format(new Date())));
      data.put("9C", new byte[]{0});
      data.put("9F1E", ME30Driver.serialNumber.getBytes(StandardCharsets.US_ASCII));
      byte[] unpredictableNumber = new byte[4];
      new SecureRandom().nextBytes(unpredictableNumber);
      data.put("9F37", unpredictableNumber);
      // 9F27 is fixed to 80 (ARQC) here, whereas under EMV the card itself returns the cryptogram
      // information data in its GENERATE AC response.
      data.put("9F27", new byte[]{(byte) 0x80});
      EmvTransInfo info = new EmvTransInfo(data);
      new Thread(() -> {
        try {
          listener.onRequestOnline(this, info);
          boolean approved = answer != null && "00".equals(answer.getAuthorisationResponseCode());
          if (answer != null) {
            data.put("8A", answer.getAuthorisationResponseCode().getBytes(StandardCharsets.US_ASCII));
            data.put("89", answer.getAuthorisationCode());
            data.put("91", answer.getIssuerAuthenticationData());
          }
          // The outcome here rests only on the issuer's response code, whereas under EMV the card
          // chooses TC or AAC in its second GENERATE AC.
          data.put("9F27", new byte[]{(byte) (approved ? 0x40 : 0x00)});
          listener.onEmvFinished(approved, info);
        } catch (Exception e) {
          listener.onError(this, e);
        }
      }, "ME30 EMV").start();
    }

    @Override
    public void secondIssuance(SecondIssuanceRequest request) {
      answer = request;
    }
  }

  private static byte[] numeric(BigDecimal amount) {
    return toBytes(String.format(Locale.US, "%012d", amount.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValue()));
  }

  private static Map<String, byte[]> parseTlv(byte[] tlv) {
    Map<String, byte[]> data = new HashMap<>();
    int i = 0;
    while (i < tlv.length) {
      int start = i;
      if ((tlv[i++] & 0x1F) == 0x1F) {
        while ((tlv[i++] & 0x80) != 0) {
        }
      }
      String tag = toHex(Arrays.copyOfRange(tlv, start, i));
      int length = tlv[i++] & 0xFF;
      if ((length & 0x80) != 0) {
        int count = length & 0x7F;
        length = 0;
        for (int k = 0; k < count; k++) {
          length = length << 8 | tlv[i++] & 0xFF;
        }
      }
      byte[] value = Arrays.copyOfRange(tlv, i, i + length);
      i += length;
      if ((tlv[start] & 0x20) != 0) {
        data.putAll(parseTlv(value));
      } else {
        data.put(tag, value);
      }
    }
    return data;
  }

  private static String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bytes) {
      builder.append(String.format("%02X", b));
    }
    return builder.toString();
  }

  static byte[] toBytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  static final class Card {
    final byte[] chipData;
    final String track1;
    final String track2;

    Card(byte[] chipData, String track1, String track2) {
      this.chipData = chipData;
      this.track1 = track1 == null ? "" : track1;
      this.track2 = track2 == null ? "" : track2;
    }
  }
}
