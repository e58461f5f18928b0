/*
 * Keeps an editable field at most maxLength characters long by deleting the excess after every
 * change. Subclasses can vary the limit with the text by overriding getMaxLength.
 */
package com.obbelia.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Cuts the field's text to at most maxLength characters.
 */
class MaxLengthWatcher implements TextWatcher {
    final EditText editText;
    final int maxLength;

    MaxLengthWatcher(EditText editText, int maxLength) {
        this.editText = editText;
        this.maxLength = maxLength;
    }

    /**
     * Called on every change, so a subclass may return a limit that depends on the current text.
     */
    int getMaxLength(Editable s) {
        return maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int max = getMaxLength(s);
        if (s.length() > max) {
            // The deletion fires afterTextChanged again, and that call finds the text within the
            // limit and stops.
            s.delete(max, s.length());
        }
    }
}
