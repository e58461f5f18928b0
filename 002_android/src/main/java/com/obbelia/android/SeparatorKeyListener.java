/*
 * Limits typing to the ten digits plus one separator chosen at construction, and reports a numeric
 * input type.
 */
package com.obbelia.android;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Lets only digits and the separator be typed.
 */
class SeparatorKeyListener extends NumberKeyListener {
    final char[] accepted;

    SeparatorKeyListener(char separator) {
        // For example, separator '/' accepts 0 through 9 and '/'.
        accepted = ("0123456789" + separator).toCharArray();
    }

    @Override
    protected char[] getAcceptedChars() {
        return accepted;
    }

    @Override
    public int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }
}
