// Stand-in for the Newland ME30 device SDK: reads the tracks of the card just swiped.
package com.newland.mtype.module.common.swiper;

public interface Swiper {

  SwipResult readPlainResult(SwiperReadModel... models);
}
