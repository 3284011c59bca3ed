// Stand-in for the Newland ME30 device SDK: runs the EMV flow of the inserted chip card. startEmv returns at
// once and calls the EmvControllerListener on the kernel's thread.
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {

  void startEmv(BigDecimal amount, BigDecimal otherAmount, boolean forceOnline);

  void secondIssuance(SecondIssuanceRequest request);
}
