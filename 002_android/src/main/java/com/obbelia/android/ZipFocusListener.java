/*
 * Runs the builder's regex check on a field once it loses focus. The pattern comes from the step's
 * field map, trying the names in fields in order until the step asks for one.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

import com.obbelia.android.lib.model.CcbAction;
import com.obbelia.android.lib.model.FieldsAction;

import java.util.regex.Pattern;

/**
 * Checks the zip against the pattern of the first of the fields the step asks for, when the field loses focus.
 */
class ZipFocusListener implements View.OnFocusChangeListener {
    final CcbActionDialogBuilder builder;
    final CcbAction action;
    final String[] fields;

    ZipFocusListener(CcbActionDialogBuilder builder, CcbAction action, String[] fields) {
        this.builder = builder;
        this.action = action;
        this.fields = fields;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing; only leaving the field triggers a check.
        if (!hasFocus) {
            // The instanceof test sits in the loop condition, so a plain CcbAction runs no
            // iteration and no check happens.
            for (int i = 0; action instanceof FieldsAction && i < fields.length; i++) {
                String pattern = ((FieldsAction) action).getField(fields[i]);
                // A null pattern means the step does not ask for that name, so the next name is
                // tried; the return stops after the first one found.
                if (pattern != null) {
                    // An empty pattern becomes null. For example, fields {"zip","postcode"} with
                    // zip mapped to "" passes null for zip and never looks at postcode.
                    builder.validateRegex((TextView) v, pattern.length() > 0 ? Pattern.compile(pattern) : null, false);
                    return;
                }
            }
        }
    }
}
