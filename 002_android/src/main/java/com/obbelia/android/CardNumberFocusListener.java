package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

/**
 * Checks the card number's length when the field loses focus.
 */
class CardNumberFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;

    CardNumberFocusListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            builder.validateCardNumber((TextView) v, false);
        }
    }
}
