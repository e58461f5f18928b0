/*
 * Runnable that sends pending events through EventSender.sendPending with the stored context, so
 * the send can run on its own thread.
 */
package com.obbelia.android;

import android.content.Context;

final class SendPendingTask implements Runnable {
	private Context context;

	SendPendingTask(Context context) {
		this.context = context;
	}

	@Override
	public final void run() {
		EventSender.sendPending(context);
	}
}
