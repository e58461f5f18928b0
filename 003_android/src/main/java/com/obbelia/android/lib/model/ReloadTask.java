/*
 * Runnable that makes the given OfferLoader notify its listener when run.
 */
package com.obbelia.android.lib.model;

final class ReloadTask implements Runnable
{
	private OfferLoader loader;

	ReloadTask(OfferLoader loader) {
		this.loader = loader;
	}
	@Override
	public final void run() {
		loader.notifyListener();
	}
}
