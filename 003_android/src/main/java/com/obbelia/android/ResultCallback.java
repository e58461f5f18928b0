/*
 * Reports the outcome of a load into a SyncFlag and wakes a thread waiting on it. onLoaded sets
 * ready from whether a config arrived; onError clears ready only for the listed PaymentException
 * codes and otherwise leaves it unchanged. Both set done and call notify while holding the flag's
 * lock.
 */
package com.obbelia.android;

import com.obbelia.android.lib.model.LoadListener;
import com.obbelia.android.lib.model.ServiceConfig;

import java.io.IOException;

final class ResultCallback implements LoadListener {
	private final SyncFlag holder;

	ResultCallback(SyncFlag holder) {
		this.holder = holder;
	}

	@Override
	public final void onLoaded(ServiceConfig service) {
		synchronized (holder) {
			holder.ready = (service != null);
			holder.done = true;
			holder.notify();
		}
	}

	@Override
	public final void onError(IOException e) {
		synchronized (holder) {
			if (e instanceof PaymentException) {
				switch (((PaymentException) e).getCode()) {
				case 2:
				case 3:
				case 5:
                case 6:
				case 7:
				case 31:
                case 32:
				case 51:
                case -71:
				    holder.ready = false;
				}
			}
			holder.done = true;
			holder.notify();
		}
	}
}
