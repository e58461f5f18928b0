/*
 * Reformats an editable field after every change: the separator is stripped, the digits are
 * matched against the masks, and the text is rebuilt with the separator between the chosen mask's
 * groups. Length limits are left to the length watchers.
 */
package com.obbelia.android;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Puts the separator between digit groups as the user types, after the groups of the first mask
 * that matches: "4111111111111111" becomes "4111 1111 1111 1111", "0725" becomes "07/25".
 */
class FormatWatcher implements TextWatcher {
    final char separator;
    final GroupMask[] masks;
    /**
     * Set while this watcher replaces the text, because s.replace fires afterTextChanged again and
     * that inner call must return at once.
     */
    private boolean formatting;

    FormatWatcher(char separator, GroupMask[] masks) {
        this.separator = separator;
        this.masks = masks;
    }

    FormatWatcher(char separator, int size, int count) {
        this(separator, new GroupMask[] { new GroupMask(size, count) });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        String digits = s.toString().replace(String.valueOf(separator), "");
        // The last mask is the fallback when none matches, so a mask that matches everything
        // belongs at the end.
        GroupMask mask = masks[masks.length - 1];
        for (GroupMask m : masks) {
            if (m.matches(digits)) {
                mask = m;
                break;
            }
        }
        StringBuilder text = new StringBuilder();
        int end = 0;
        // For "4111111111111111" with four groups of 4, this yields "4111 1111 1111 1111"; five
        // digits "41111" give "4111 1", since a short tail fills only part of a group.
        for (int i = 0; i < mask.groups.length && end < digits.length(); i++) {
            if (end > 0) {
                text.append(separator);
            }
            int next = Math.min(digits.length(), end + mask.groups[i]);
            text.append(digits, end, next);
            end = next;
        }
        // Digits past the last group are kept; the length watchers cut them.
        text.append(digits.substring(end));
        // Text that is already formatted is left as it is, which keeps a second pass from changing
        // it.
        if (!text.toString().equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), text);
            formatting = false;
        }
    }
}
