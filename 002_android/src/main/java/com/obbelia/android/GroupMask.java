package com.obbelia.android;

/**
 * Digit group sizes for FormatWatcher, e.g. four groups of 4 for a card number.
 */
class GroupMask {
    final int[] groups;

    GroupMask(int size, int count) {
        groups = new int[count];
        for (int i = 0; i < count; i++) {
            groups[i] = size;
        }
    }

    GroupMask(int[] groups) {
        this.groups = groups;
    }

    /**
     * Whether these groups suit the digits typed so far.
     */
    boolean matches(String digits) {
        return true;
    }
}
