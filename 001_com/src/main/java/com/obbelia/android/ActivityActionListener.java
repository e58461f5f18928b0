/*
 * Routes UI actions and string events to the hosting ObbeliaActivity and its ObbeliaService.
 * onAction passes every action to the service after adjusting dialogs. onEvent maps fixed event
 * names to dialogs, payment steps or a browser launch. getBraintree builds an encryption helper
 * from the service's key.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.braintreegateway.encryption.Braintree;
import com.obbelia.android.lib.model.HttpRequestAction;

class ActivityActionListener implements EventListener {
  final ObbeliaActivity activity;

  ActivityActionListener(ObbeliaActivity activity) {
    this.activity = activity;
  }

  public void onAction(Action action) {
    Logger.debug("Action: " + action.getName());
    // Both branches pass the action to the service. An HTTP request action first shows dialog 0,
    // and any other action first discards dialog 11.
    if ((action instanceof HttpRequestAction)) {
      this.activity.showDialog(0);
      this.activity.obbeliaService.handleAction(action);
    } else {
      this.activity.removeDialog(11);
      this.activity.obbeliaService.handleAction(action);
    }
  }

  @Override
  public void onEvent(String event)
  {
    Logger.debug("Event: " + event);
    // obbelia: events match case-insensitively, URL prefixes case-sensitively. Unknown events are
    // ignored.
    if (event.equalsIgnoreCase("obbelia:dialog/terms")) {
      Dialog dialog = ObbeliaActivity.createPriceDialogWithoutButtons(this.activity);
      dialog.setOnKeyListener(ObbeliaActivity.dialogKeyListener);
      dialog.show();
    } else if (event.equalsIgnoreCase("obbelia:dialog/help")) {
      this.activity.showDialog(4);
    } else if (event.equalsIgnoreCase("obbelia:dialog/action")) {
      this.activity.removeDialog(11);
      // Removing dialog 11 before showing it drops the cached instance, so showDialog builds a
      // fresh one.
      this.activity.showDialog(11);
    } else if (event.equalsIgnoreCase("obbelia:dialog/restart")) {
      this.activity.removeDialog(11);
      ObbeliaActivity.acceptPayment(this.activity);
    } else if (event.equalsIgnoreCase("obbelia:finish")) {
      this.activity.onPayment(this.activity.message);
    } else if (event.equalsIgnoreCase("obbelia:dialog/state")) {
      this.activity.showDialog(16);
    } else if ((event.indexOf("http://") == 0) || (event.indexOf("https://") == 0)) {
      try {
        this.activity.startActivity(new Intent("android.intent.action.VIEW", 
                                               Uri.parse(event)));
      } catch (Exception ex) {
        Logger.errorWithThrowable("Bad url", ex);
      }
    }
  }

  /**
   * Returns null when there is no service, when the service has no key, or when the Braintree
   * constructor throws, so callers must handle null.
   */
  public Braintree getBraintree()
  {
    Braintree result = null;
    if ((this.activity.service != null) && (this.activity.service.getBraintreeKey() != null)) {
      try {
        result = new Braintree(this.activity.service.getBraintreeKey());
      } catch (Exception ex) {
        Logger.errorWithThrowable("Bad key", ex);
      }
    }
    return result;
  }
}
