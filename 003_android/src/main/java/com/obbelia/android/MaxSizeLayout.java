/*
 * A LinearLayout whose measured width is capped at a settable maximum, which is unbounded by
 * default. The height spec passes through unchanged.
 */
package com.obbelia.android;

import android.content.Context;
import android.widget.LinearLayout;

public final class MaxSizeLayout extends LinearLayout {
	
	private int maxSize = Integer.MAX_VALUE;
	
	public MaxSizeLayout(Context context) {
		super(context);
	}
	
	public final void setMaxSize(int size) {
		this.maxSize = size;
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);

		int size = MeasureSpec.getSize(widthMeasureSpec);
		// The mode is kept, so an EXACTLY spec of 900 with a maxSize of 600 becomes EXACTLY 600.
		size = Math.min(size, maxSize);
		
		super.onMeasure(MeasureSpec.makeMeasureSpec(size, mode), heightMeasureSpec);
	}
}
