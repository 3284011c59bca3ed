/*
 * Groups the enumerations in one holder class that cannot be instantiated. Only Reader carries
 * data: each constant has an integer id, and its two static methods convert between constant and
 * id, with unknown ids falling back to NO_READER. Error, Status, EnergyMode and TerminalError are
 * plain enums, so their ordinals follow declaration order.
 */
package com.srpago.sdkentities.reader;

/**
 * Reader types, payment errors and statuses, energy modes and terminal server errors.
 */
public final class SrPagoDefinitions {

  private SrPagoDefinitions() {
  }

  /**
   * Reader types. Each has a fixed integer id, used in reader id lists; an
   * unknown id maps to NO_READER.
   */
  public enum Reader {
    NO_READER(0),
    QPOS_AUDIO_READER(1),
    QPOS_BLUETOOTH_READER(2),
    BBPOS_AUDIO_READER(3),
    BBPOS_BLUETOOTH_READER(4),
    PAX_D180(5),
    NEWLAND_ME30(6);

    /**
     * Kept apart from the ordinal, so stored ids do not change if the constants are reordered.
     */
    private final int id;

    Reader(int id) {
      this.id = id;
    }

    /**
     * Static rather than an instance getter; a null argument throws NullPointerException when the
     * id is read.
     */
    public static int toInteger(Reader reader) {
      return reader.id;
    }

    /**
     * Linear scan over values(). For example, 5 returns PAX_D180, while -1 or 7 return NO_READER,
     * so after conversion 0 cannot be told apart from an unknown id.
     */
    public static Reader fromInteger(int id) {
      for (Reader reader : values()) {
        if (reader.id == id) {
          return reader;
        }
      }
      return NO_READER;
    }
  }

  public enum Error {
    AMOUNT_LESS_THAN_MINIMUM,
    CARD_DECLINED,
    CARD_INFO_NOT_FOUND,
    CARD_NOT_SUPPORTED,
    CARD_READ,
    CARD_REMOVED,
    CARD_WITH_CHIP,
    COMMUNICATION_ERROR,
    DEVICE_ERROR,
    INVALID_BLUETOOTH_ADDRESS,
    INVALID_CARD,
    INVALID_CMD,
    INVALID_READER,
    MSR_NOT_ALLOWED,
    NO_BLUETOOTH_ADDRESS,
    NO_CARD_DETECTED,
    NO_INTERNET,
    NO_READER_CONNECTED,
    NO_TOKEN,
    PIN_LIMIT_EXCEEDED,
    READER_BUSY,
    READER_NOT_FOUND,
    TIMEOUT,
    TOKEN_EXPIRED,
    TRANSACTION_CANCELED,
    TRANSACTION_INTERRUPTED,
    UNKNOWN
  }

  public enum Status {
    ON_CARD_STARTED,
    ON_CARD_WAITING,
    ON_CVV_PROCESSING,
    ON_CVV_REQUEST,
    ON_MONTH_SELECTED,
    ON_PAYMENT_ERROR,
    ON_PAYMENT_SENT,
    ON_PAYMENT_SUCCESS,
    ON_REMOVE_CARD,
    ON_REQUEST_MONTHS,
    ON_REQUEST_ONLINE_PROCESS,
    ON_REQUEST_PIN_ENTRY,
    ON_REQUEST_PIN_RETRY,
    ON_REQUEST_SET_AMOUNT,
    ON_REQUEST_SIGNATURE,
    ON_REQUEST_TERMINAL_TIME,
    ON_SIGNATURE_COMPLETE,
    ON_TRANSACTION_CANCELED,
    ON_TRANSACTION_FINISH
  }

  public enum EnergyMode {
    ENERGY_SAVER,
    CONTINUOUS_ENERGY
  }

  public enum TerminalError {
    PORT_UNAVAILABLE,
    INVALID_PORT,
    ALREADY_STARTED,
    NO_WIFI
  }
}
