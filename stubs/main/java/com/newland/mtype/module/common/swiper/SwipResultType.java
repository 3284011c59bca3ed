// Stand-in for the Newland ME30 device SDK: the outcome of a track read.
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
  SUCCESS
}
