/*
 * Operator codes from getMccMnc; -1 means not parsed.
 */
package com.obbelia.android;

public final class MccMnc {

  public int mcc = -1;
  public int mnc = -1;

}
