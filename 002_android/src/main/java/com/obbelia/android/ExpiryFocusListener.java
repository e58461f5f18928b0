/*
 * When the expiry field loses focus, validates the date through the builder first. Only if the
 * date passes and the step is a FieldsAction does it also check the field's text against the
 * pattern that the step holds for the field name.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

import com.obbelia.android.lib.model.CcbAction;
import com.obbelia.android.lib.model.FieldsAction;

import java.util.regex.Pattern;

/**
 * Checks the expiry date, and the step's pattern for the field, when the field loses focus.
 */
class ExpiryFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;
    final CcbAction action;
    final String field;

    ExpiryFocusListener(CcbActionDialogBuilder builder, CcbAction action, String field) {
        this.builder = builder;
        this.action = action;
        this.field = field;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (builder.validateExpiry((TextView) v, false) && action instanceof FieldsAction) {
                String pattern = ((FieldsAction) action).getField(field);
                // A missing or empty pattern is passed as null to validateRegex, and the pattern
                // string is compiled again on every focus loss.
                builder.validateRegex((TextView) v, pattern != null && pattern.length() > 0 ? Pattern.compile(pattern) : null, false);
            }
        }
    }
}
