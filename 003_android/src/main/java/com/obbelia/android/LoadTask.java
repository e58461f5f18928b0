package com.obbelia.android;

import android.content.Context;

final class LoadTask implements Runnable {

    private EventSender owner;
    private Context context;
    private boolean force;


    LoadTask(EventSender owner, Context ctx, boolean force) {
        this.owner = owner;
        this.context = ctx;
        this.force = force;
    }

    /**
     * load runs only while owner.loaded is false. startPoll runs every time, with force
     * passed through.
     */
    @Override
    public void run() {
        if (!owner.loaded) {
            EventSender.load(owner, context);
        }
        EventSender.startPoll(owner, context, force);
    }
}
