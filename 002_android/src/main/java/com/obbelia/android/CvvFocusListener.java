/*
 * Re-checks the CVV's length through the builder each time the CVV field loses focus, passing
 * false as validateCvv's second argument.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

/**
 * Checks the CVV's length when the field loses focus.
 */
class CvvFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;

    CvvFocusListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing; only leaving the field triggers the check.
        if (!hasFocus) {
            builder.validateCvv((TextView) v, false);
        }
    }
}
