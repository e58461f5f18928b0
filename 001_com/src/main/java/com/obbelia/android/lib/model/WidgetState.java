/*
 * Mutable fields shared by WidgetCancelListener and WidgetPaymentCallback; databaseManager and
 * statusPoller are set together and cleared together.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.BillingStatusPoller;

class WidgetState {

    DatabaseManager databaseManager;
    BillingStatusPoller statusPoller;
    ObbeliaAndroid callback;

//========================================================================

    WidgetState() {
    }
}
