/*
 * Reads the CVV from the view with id 1010 through the shared builder. It stores the CVV under
 * card_cvv and submits only when validateCvv accepts it.
 */
package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

/**
 * CVV dialog: confirm (4) sends a CVV of 3 or 4 digits, cancel (5) cancels.
 */
class VerifyCvvClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    VerifyCvvClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 4) {
            TextView cvv = (TextView) builder.dialog.findViewById(1010);
            // When the check fails, nothing is stored or submitted.
            if (builder.validateCvv(cvv, true)) {
                builder.setParam("card_cvv", cvv.getText().toString());
                builder.submit("Payment cvv displayed");
            }
        } else {
            builder.dialog.cancel();
        }
    }
}
