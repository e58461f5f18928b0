package com.obbelia.android;

import android.view.View;
import android.widget.TextView;

import com.obbelia.android.lib.model.FieldsAction;

/**
 * Add card view: the state button (1005) opens the state list, accept (4) checks and sends the shown fields, cancel (5) cancels.
 */
class CardClickListener implements View.OnClickListener {
    final CcbActionDialogBuilder builder;

    CardClickListener(CcbActionDialogBuilder builder) {
        this.builder = builder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1005) {
            builder.onEvent("obbelia:dialog/state");
        } else if (v.getId() == 4) {
            TextView number = shown(1002);
            TextView expiry = shown(1003);
            TextView cvv = shown(1004);
            // Every check runs, so each bad field shows its error; focus goes to the first.
            boolean valid = builder.validateCardNumber(number, true);
            valid = builder.validateExpiry(expiry, valid) && valid;
            valid = builder.validateCvv(cvv, valid) && valid;
            if (valid) {
                put("card_holder_name", 1001);
                if (number != null) {
                    // The number is sent without the spaces the formatter put in.
                    builder.setParam("card_number", number.getText().toString().replace(" ", ""));
                }
                put("card_expiration_date", 1003);
                put("card_cvv", 1004);
                put(builder.get("confirm") instanceof FieldsAction
                        && ((FieldsAction) builder.get("confirm")).getField("card_holder_zip_numeric") != null
                        ? "card_holder_zip_numeric" : "card_holder_zip", 1007);
                put("card_holder_city", 1006);
                put("card_holder_address", 1008);
                if (shown(1005) != null) {
                    builder.setParam("card_holder_state", builder.getParam("__state__"));
                }
                builder.submit("Add card displayed");
            }
        } else {
            builder.dialog.cancel();
        }
    }

    /**
     * The view with this id while it is shown, else null.
     */
    private TextView shown(int viewId) {
        TextView view = (TextView) builder.dialog.findViewById(viewId);
        return view != null && view.getVisibility() == View.VISIBLE ? view : null;
    }

    private void put(String param, int viewId) {
        TextView view = shown(viewId);
        if (view != null) {
            builder.setParam(param, view.getText().toString());
        }
    }
}
