// Stand-in for the Newland ME30 device SDK: the tracks read from a swiped card (null when not asked for).
package com.newland.mtype.module.common.swiper;

public class SwipResult {

  private final SwipResultType rsltType;
  private final byte[] firstTrackData;
  private final byte[] secondTrackData;

  public SwipResult(SwipResultType rsltType, byte[] firstTrackData, byte[] secondTrackData) {
    this.rsltType = rsltType;
    this.firstTrackData = firstTrackData;
    this.secondTrackData = secondTrackData;
  }

  public SwipResultType getRsltType() {
    return rsltType;
  }

  public byte[] getFirstTrackData() {
    return firstTrackData;
  }

  public byte[] getSecondTrackData() {
    return secondTrackData;
  }
}
