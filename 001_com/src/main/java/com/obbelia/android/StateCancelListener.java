/*
 * On cancel, confirms the payment through ObbeliaActivity.confirmPayment, then discards dialog 11
 * so it is rebuilt if shown again.
 */
package com.obbelia.android;

import android.content.DialogInterface;

class StateCancelListener implements DialogInterface.OnCancelListener {
  final ObbeliaActivity activity;

  StateCancelListener(ObbeliaActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    ObbeliaActivity.confirmPayment(this.activity);
    this.activity.removeDialog(11);
  }
}
