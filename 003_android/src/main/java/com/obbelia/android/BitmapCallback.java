/*
 * Defines the callback that receives a loaded Bitmap with its request id.
 */
package com.obbelia.android;

import android.graphics.Bitmap;

public interface BitmapCallback {

	public void onBitmapLoaded(int requestId, Bitmap bitmap);
}
