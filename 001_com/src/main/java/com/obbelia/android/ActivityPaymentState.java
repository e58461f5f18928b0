/*
 * Holds a payment in progress for an ObbeliaActivity: the action config, the payment message, the
 * offered items and a position, all reassignable except the activity.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.ActionConfig;
import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.Message;

class ActivityPaymentState {
  final ObbeliaActivity activity;
  ActionConfig shop;
  Message payment;
  OfferItem[] items;
  int position;

  ActivityPaymentState(ObbeliaActivity activity, ActionConfig shop, Message payment, OfferItem[] items, int position) {
    this.activity = activity;
    this.shop = shop;
    this.payment = payment;
    this.items = items;
    this.position = position;
  }
}
