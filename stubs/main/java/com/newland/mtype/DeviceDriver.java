// Stand-in for the Newland ME30 device SDK: opens the connection to a reader.
package com.newland.mtype;

import android.content.Context;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

public interface DeviceDriver {

  Device connect(Context context, BlueToothV100ConnParams params, DeviceEventListener<ConnectionCloseEvent> closeListener);
}
