package com.obbelia.android;

import android.content.DialogInterface;

class StateCancelListener implements DialogInterface.OnCancelListener {
  final ObbeliaActivity activity;

  StateCancelListener(ObbeliaActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    // cancelState runs before dialog 1 is discarded.
    this.activity.cancelState();
    this.activity.removeDialog(1);
  }
}
