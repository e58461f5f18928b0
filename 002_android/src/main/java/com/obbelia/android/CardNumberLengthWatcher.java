package com.obbelia.android;

import android.text.Editable;
import android.widget.EditText;

/**
 * Cuts a card number to maxLength characters, or to 17 (15 digits and two spaces) for an Amex
 * number, which starts with 34 or 37.
 */
class CardNumberLengthWatcher extends MaxLengthWatcher {
    final CcbActionDialogBuilder builder;

    CardNumberLengthWatcher(CcbActionDialogBuilder builder, EditText editText, int maxLength) {
        super(editText, maxLength);
        this.builder = builder;
    }

    @Override
    int getMaxLength(Editable s) {
        String text = s.toString();
        return text.startsWith("34") || text.startsWith("37") ? 17 : maxLength;
    }
}
