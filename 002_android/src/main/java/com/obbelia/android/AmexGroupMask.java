package com.obbelia.android;

/**
 * The group sizes of an Amex number, used while the digits start with 34 or 37.
 */
class AmexGroupMask extends GroupMask {
    final CcbActionDialogBuilder builder;

    AmexGroupMask(CcbActionDialogBuilder builder, int[] groups) {
        super(groups);
        this.builder = builder;
    }

    @Override
    boolean matches(String digits) {
        return digits.startsWith("34") || digits.startsWith("37");
    }
}
