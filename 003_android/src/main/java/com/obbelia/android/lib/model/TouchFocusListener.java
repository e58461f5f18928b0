package com.obbelia.android.lib.model;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Handles the event of {@link WebView} getting touched by user.
 */
final class TouchFocusListener implements OnTouchListener {
	
    /**
     * Used for handling different types of events.
     *
     * @param view  WebView in which the event happened.
     * @param event MotionEvent representing touch.
     * @return false
     */
    public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
			case (MotionEvent.ACTION_DOWN):
			case (MotionEvent.ACTION_UP):
				if (!view.hasFocus()) {
					view.requestFocus();
				}
				break;
		}
		return false;
	}
}
