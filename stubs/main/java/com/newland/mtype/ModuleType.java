// Stand-in for the Newland ME30 device SDK: the modules of a reader.
package com.newland.mtype;

public enum ModuleType {
  COMMON_CARDREADER, COMMON_SWIPER, COMMON_ICCARD, COMMON_EMV, COMMON_LCD
}
