// Stand-in for the Newland ME30 device SDK: the steps of the EMV flow.
package com.newland.mtype.module.common.emv;

public interface EmvControllerListener {

  void onRequestSelectApplication(EmvTransController controller, EmvTransInfo info) throws Exception;

  void onRequestTransferConfirm(EmvTransController controller, EmvTransInfo info) throws Exception;

  void onRequestPinEntry(EmvTransController controller, EmvTransInfo info) throws Exception;

  void onRequestOnline(EmvTransController controller, EmvTransInfo info) throws Exception;

  void onEmvFinished(boolean success, EmvTransInfo info) throws Exception;

  void onFallback(EmvTransInfo info) throws Exception;

  void onError(EmvTransController controller, Exception e);
}
