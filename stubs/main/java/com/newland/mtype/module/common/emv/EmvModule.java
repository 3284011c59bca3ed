// Stand-in for the Newland ME30 device SDK: the EMV kernel of the reader.
package com.newland.mtype.module.common.emv;

public interface EmvModule {

  EmvTransController getEmvTransController(EmvControllerListener listener);
}
