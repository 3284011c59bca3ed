// Stand-in for the Newland ME30 device SDK: receives a reader event. The reader asks getUIHandler for the handler
// that the event is posted to, and calls onEvent on its own thread when it is null.
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<E> {

  void onEvent(E event, Handler handler);

  Handler getUIHandler();
}
