/*
 * Holds rate-dialog state on top of SharedPreferencesSaver: a counter starting at 0, two flags
 * starting true, and a constant of 5.
 */
package com.telvero.privatelib.api.model;

import com.telvero.privatelib.api.saver.SharedPreferencesSaver;

public class RateCounter extends SharedPreferencesSaver {

  public static final Integer NUMBER_OF_OPERATIONS_BEFORE_SHOWING_RATE_DIALOG = 5;

  public Integer counter = 0;
  public boolean showRateDialog = true;
  public boolean isRateDialogEnabled = true;
}
