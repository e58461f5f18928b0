/*
 * Steps a dialog through the activity's processing messages, one message per run.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.widget.TextView;

class ProcessingMessageTask implements Runnable {

        final Dialog dialog;
        final int index;
        final ObbeliaActivity activity;

        ProcessingMessageTask(ObbeliaActivity activity, final Dialog dialog, final int index) {
                this.activity = activity;
                this.dialog = dialog;
                this.index = index;
        }

        @Override
        public void run() {
            // Each run shows message number index in the view with id 1 and schedules index + 1;
            // the chain stops once the dialog is hidden or index reaches the array length, for
            // example index 3 with 3 messages.
            if (dialog.isShowing() && index < activity.processingMessages.length) {
                ((TextView)dialog.findViewById(1)).setText(activity.processingMessages[index]);
                ObbeliaActivity.scheduleDismissDialog(activity, dialog, index + 1);
            }
        }
}
