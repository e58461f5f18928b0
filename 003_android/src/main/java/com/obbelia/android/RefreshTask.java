package com.obbelia.android;

final class RefreshTask implements Runnable {
    private PollTask parent;

    RefreshTask(PollTask parent) {
        this.parent = parent;
    }

    /**
     * Calls pollOnce on the owner of the PollTask that posted this task.
     */
    @Override
    public final void run() {
        EventSender.pollOnce(parent.owner);
    }
}
