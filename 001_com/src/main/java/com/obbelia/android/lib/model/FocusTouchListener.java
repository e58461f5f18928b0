package com.obbelia.android.lib.model;

import android.view.MotionEvent;
import android.view.View;

// requests focus on touch so that a focus change takes effect immediately
final class FocusTouchListener implements View.OnTouchListener {
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
            if (!view.hasFocus()) {
                view.requestFocus();
            }
            break;
        }
        return false;
    }
}
