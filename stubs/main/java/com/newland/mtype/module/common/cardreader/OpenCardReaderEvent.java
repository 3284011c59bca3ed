// Stand-in for the Newland ME30 device SDK: the end of openCardReader: the reader that read a card, a
// cancel, or no card before the timeout (failed).
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.ModuleType;

import java.util.Arrays;

public class OpenCardReaderEvent {

  private final boolean success;
  private final boolean userCanceled;
  private final ModuleType[] openedCardReaders;

  public OpenCardReaderEvent(boolean success, boolean userCanceled, ModuleType[] openedCardReaders) {
    this.success = success;
    this.userCanceled = userCanceled;
    this.openedCardReaders = openedCardReaders;
  }

  public String getEventName() {
    return "EVENT_OPEN_CARDREADER_FINISH";
  }

  public boolean isSuccess() {
    return success;
  }

  public boolean isFailed() {
    return !success && !userCanceled;
  }

  public boolean isUserCanceled() {
    return userCanceled;
  }

  public ModuleType[] getOpenedCardReaders() {
    return openedCardReaders;
  }

  @Override
  public String toString() {
    return getEventName() + "{success=" + success + ", userCanceled=" + userCanceled
        + ", openedCardReaders=" + Arrays.toString(openedCardReaders) + "}";
  }
}
