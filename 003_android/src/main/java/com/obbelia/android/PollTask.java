/*
 * Runnable that has its EventSender prepare and then process. When repeat is false it posts a
 * RefreshTask on the owner's handler after EventSender.refreshDelay, and onPollDone runs last in
 * every case.
 */
package com.obbelia.android;

import android.content.Context;

final class PollTask implements Runnable {

    final EventSender owner;
    private boolean repeat;
    final Context context;


    PollTask(EventSender owner, boolean repeat, Context ctx) {
        this.owner = owner;
        this.repeat = repeat;
        this.context = ctx;
    }

    @Override
    public final void run() {
        owner.prepare();
        owner.process();

        if (!repeat) {
            // Schedule a follow-up refresh.
            owner.handler.postDelayed(new RefreshTask(this), EventSender.refreshDelay);
        }

        EventSender.onPollDone();
    }


}
