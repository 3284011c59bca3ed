// Stand-in for the Newland ME30 device SDK: the reader's screen.
package com.newland.mtype.module.common.lcd;

public interface LCD {

  void setMainScreenText(byte[] text);
}
