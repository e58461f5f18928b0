package com.obbelia.android;

/**
 * Serves as the wait/notify monitor. volatile so reads outside the lock see the latest value.
 */
final class SyncFlag {
	public volatile boolean ready = false;
	/** Set with the load's result, so a result that came before the wait is not waited for. */
	public volatile boolean done = false;
}
