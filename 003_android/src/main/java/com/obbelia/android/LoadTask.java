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
     * access$200 runs only while owner.loaded is false. access$300 runs every time, with force
     * passed through.
     */
    @Override
    public void run() {
        if (!owner.loaded) {
            EventSender.access$200(owner, context);
        }
        EventSender.access$300(owner, context, force);
    }
}
