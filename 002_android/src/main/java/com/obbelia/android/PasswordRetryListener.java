package com.obbelia.android;

/**
 * Password dialog shown again after a wrong password; its buttons act as in the first one.
 */
class PasswordRetryListener extends PasswordConfirmListener {

    PasswordRetryListener(CcbActionDialogBuilder builder) {
        super(builder);
    }
}
