package com.obbelia.android.lib.model;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Wrapper class for view holding.
 */
public final class OfferViewHolder {
	/**
	 * Stored as the row's tag so recycled rows skip rebuilding their views.
	 */
	public ImageView iconView;
	public TextView titleView;
	public TextView descriptionView;
	public TextView amountView;
}
