// Stand-in for the Newland ME30 device SDK: a card reader to open.
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
  SWIPER, ICCARD
}
