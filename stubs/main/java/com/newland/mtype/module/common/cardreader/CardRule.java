// Stand-in for the Newland ME30 device SDK: the rule for the card readers opened together.
package com.newland.mtype.module.common.cardreader;

public enum CardRule {
  ALLOW_LOWER
}
