/*
 * Downloads an image over HTTP and hands the decoded Bitmap to a BitmapCallback along with the
 * caller's request id. loadBitmap stores the listener and id in fields and starts the request.
 * onResponse decodes the body into the bitmap field, and onResult reads that field to call back.
 * Because the fields are shared, one instance carries one request at a time.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.net.URI;

public final class ImageLoader extends HttpTaskBase {
	private int requestId;
	private BitmapCallback listener;
	private Bitmap bitmap;

	public ImageLoader(Context context) {
		super(context);
	}

	public final void loadBitmap(BitmapCallback listener, int requestId, String url) {
		this.listener = listener;
		// Clearing the bitmap keeps a result from an earlier request from being delivered for this
		// one.
		this.bitmap = null;
		this.requestId = requestId;

		executeAsync(new HttpRequestConfig(URI.create(url)));
	}

	@Override
	protected final void onResponse(HttpResult result) throws IOException {
		if (result.error == null) {
			bitmap = BitmapFactory.decodeStream(result.stream);

            if ( bitmap != null ) {
                new StringBuilder("Width:").append(bitmap.getWidth()).append(" Height: ").append(bitmap.getHeight())
                        .toString();
            }
		}
		result.stream.close();
	}

	@Override
	protected final void onResult(HttpResult result) {
        try {
            if ( listener != null ) {
                // The callback fires only when decoding succeeded, so failed downloads and bodies
                // that cannot be decoded produce no call at all.
                if ( bitmap != null && result.error == null ) {
                    listener.onBitmapLoaded(requestId, bitmap);
                }
            }
        } catch ( Exception e ) {
            Logger.logException(e);
        }
	}
}
