package com.obbelia.android;

/**
 * Receives the obbelia: links a form's page opens.
 */
public interface EventListener {
	void onEvent(String event);
}
