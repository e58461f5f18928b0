package com.obbelia.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.Action;
import com.obbelia.android.lib.model.HttpRequestAction;

class ActivityActionListener implements ActionListener {
  final ObbeliaActivity activity;

  ActivityActionListener(ObbeliaActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onAction(Action action) {
    DebugLog.debug("Action: " + action.getName());
    // HTTP actions keep the UI behind dialog 0 while the request runs. Other actions drop dialog 1
    // first.
    if ((action instanceof HttpRequestAction)) {
      this.activity.showDialog(0);
      this.activity.paymentService.sendRequest((HttpRequestAction)action, 
                                               this.activity.defaultResult, 
                                               this.activity.sessionKey);
    } else {
      this.activity.removeDialog(1);
      this.activity.paymentService.handleAction(action);
    }
  }

  @Override
  public void onEvent(String event)
  {
    DebugLog.debug("Event: " + event);
    // obbelia: events match case-insensitively, URL prefixes case-sensitively. Unknown events are
    // ignored.
    if (event.equalsIgnoreCase("obbelia:dialog/terms")) {
      // Built and shown directly rather than through showDialog, so the activity's managed dialogs
      // do not track it.
      Dialog dialog = ObbeliaActivity.createDialog(this.activity, -1);
      dialog.setOnKeyListener(ObbeliaActivity.dialogKeyListener);
      dialog.show();
    } else if (event.equalsIgnoreCase("obbelia:dialog/help")) {
      this.activity.showDialog(4);
    } else if (event.equalsIgnoreCase("obbelia:dialog/action")) {
      // Removing before showing forces dialog 1 to be recreated with fresh content.
      this.activity.removeDialog(1);
      this.activity.showDialog(1);
    } else if (event.equalsIgnoreCase("obbelia:dialog/restart")) {
      this.activity.removeDialog(1);
      this.activity.startPayment();
    } else if (event.equalsIgnoreCase("obbelia:finish")) {
      this.activity.finishPayment(this.activity.defaultResult);
    } else if (event.equalsIgnoreCase("obbelia:dialog/state")) {
      this.activity.showDialog(16);
    } else if ((event.indexOf("http://") == 0) || (event.indexOf("https://") == 0)) {
      try {
        this.activity.startActivity(new Intent("android.intent.action.VIEW", 
                                               Uri.parse(event)));
      } catch (Exception ex) {
        DebugLog.error("Bad url", ex);
      }
    }
  }

  @Override
  public Braintree getBraintree()
  {
    // Returns null when there is no config or no key, or when the key is rejected.
    Braintree result = null;
    if ((this.activity.config != null) && (this.activity.config.getBraintreeKey() != null)) {
      try {
        result = new Braintree(this.activity.config.getBraintreeKey());
      } catch (Exception ex) {
        DebugLog.error("Bad key", ex);
      }
    }
    return result;
  }
}
