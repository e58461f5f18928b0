package com.obbelia.android;

class StatusEventNotifier implements Runnable {
	final StatusEvent statusEvent;
	final ObbeliaService service;

	StatusEventNotifier(ObbeliaService service, StatusEvent statusEvent) {
		this.service = service;
		this.statusEvent = statusEvent;
	}

	@Override
	public void run() {
		// Without a listener, the event is silently dropped.
		if (service.listener != null)
			service.listener.onStatusEvent(statusEvent);
	}
}
