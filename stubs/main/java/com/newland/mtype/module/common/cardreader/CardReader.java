// Stand-in for the Newland ME30 device SDK: waits for a card to be swiped or inserted.
package com.newland.mtype.module.common.cardreader;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface CardReader {

  void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String message, CardRule rule,
                      DeviceEventListener<OpenCardReaderEvent> listener);
}
