package com.obbelia.android.lib.model;

import com.obbelia.android.DatabaseHelper;
import com.obbelia.android.PaymentStatusChecker;

class WidgetState {

    DatabaseHelper settings;
    PaymentStatusChecker flow;
    Widget.ObbeliaAndroid callback;

//========================================================================

    WidgetState() {
    }
}
