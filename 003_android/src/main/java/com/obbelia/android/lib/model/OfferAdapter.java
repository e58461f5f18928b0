package com.obbelia.android.lib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbelia.android.BitmapCallback;
import com.obbelia.android.ImageLoader;
import com.obbelia.android.ResourceLoader;

/**
 * Adapter showing a header row followed by the loaded offers.
 */
public final class OfferAdapter extends BaseAdapter implements BitmapCallback {

	/**
	 * Position 0 is always the header; offer i sits at position i + 1, so every index below is
	 * shifted by one.
	 */
	private Context context;
	private OfferItem[] offers;

	private String currencyName;
	private CharSequence headerText;

	public OfferAdapter(Context context, String currencyName, CharSequence headerText) {
		this.context = context;
		// Starts empty so the adapter shows only the header until setOffers supplies a list.
		offers = new OfferItem[0];

		this.currencyName = currencyName;
		this.headerText = headerText;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Header row: a recycled view is reused only if it is a TextView, since offer rows are
		// RelativeLayouts.
		if (position == 0) {
			if (convertView != null && convertView instanceof TextView) {
				view = convertView;
			} else {
				view = new TextView(context);
				((TextView) view).setTextSize(18.0f);
			}

			((TextView) view).setText(headerText);
		} else {
			OfferViewHolder holder;
			// Offer rows are reused only when they carry an OfferViewHolder tag; the header
			// TextView has none, so it is never rebound as an offer.
			if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof OfferViewHolder) {
				holder = (OfferViewHolder) convertView.getTag();
				view = convertView;
			} else {
				view = new RelativeLayout(context);
				int padding = ResourceLoader.dpToPx(context, 10.0f);
				view.setPadding(0, padding, 0, 0);
				holder = new OfferViewHolder();
				holder.iconView = new ImageView(context);
				holder.iconView.setId(1234);
				int imgPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f,
						context.getResources().getDisplayMetrics());
				holder.iconView.setPadding(0,imgPadding,imgPadding,imgPadding);
				int imgSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50.0f,
						context.getResources().getDisplayMetrics());
				ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(imgSize, imgSize);

				holder.titleView = new TextView(context);
				holder.titleView.setTypeface(Typeface.DEFAULT_BOLD);
				holder.titleView.setTextSize(18.0f);

				holder.amountView = new TextView(context);
				LinearLayout titlePricePanel = new LinearLayout(context);
				titlePricePanel.setId(2345);
				titlePricePanel.setOrientation(LinearLayout.HORIZONTAL);
				titlePricePanel.setGravity(Gravity.CENTER_VERTICAL);
				titlePricePanel.addView(holder.iconView, iconParams);

				LinearLayout layout = new LinearLayout(context);
				layout.setId(2345);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setGravity(Gravity.CENTER_VERTICAL);
				layout.addView(holder.titleView);
				layout.addView(holder.amountView);
				titlePricePanel.addView(layout);

				RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				panelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				holder.descriptionView = new TextView(context);
				RelativeLayout.LayoutParams descriptionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// RelativeLayout.BELOW finds the panel by id, so the description's placement
				// depends on the id set on titlePricePanel.
				descriptionParams.addRule(RelativeLayout.BELOW, titlePricePanel.getId());
				holder.descriptionView.setPadding(0, 0, 0, padding);
				((RelativeLayout) view).addView(titlePricePanel, panelParams);
				((RelativeLayout) view).addView(holder.descriptionView, descriptionParams);

				view.setTag(holder);
			}

			OfferItem item = (OfferItem) getItem(position);

			holder.titleView.setText(item.getName());
			// For example, credit amount 100 and currency "gold" show "+100 gold".
			holder.amountView.setText("+" + item.getCreditAmount() + " " + currencyName);
			holder.descriptionView.setText(item.getDescription());

			if (item.getIcon() != null) {
				holder.iconView.setImageBitmap(item.getIcon());
			} else {
				holder.iconView.setImageDrawable(ResourceLoader.getDrawable(context,"icon_getjar"));

				// The available flag marks a download in progress, so rebinding the row while the
				// icon loads starts no second ImageLoader; onBitmapLoaded clears it.
				if (item.getIconUrl() != null && !item.isAvailable()) {
					item.setAvailable(true);
					new ImageLoader(context).loadBitmap(this, position, item.getIconUrl());
				}
			}
		}

		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The header row is not selectable, so not all items are enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		if (position > 0 && position <= offers.length) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getCount() {
		// One extra row for the header; an empty list still gives a count of 1.
		return offers.length + 1;
	}

	@Override
	public Object getItem(int i) {
		// Returns null for the header and for any position outside 1..offers.length.
		if (i > 0 && i <= offers.length) {
			return offers[i - 1];
		}

		return null;
	}

	@Override
	public long getItemId(int i) {
		// Ids are the offer's index in the array; the header gets -1.
		if (i > 0 && i <= offers.length) {
			return i - 1;
		}

		return -1;
	}

	/**
	 * Called when icon for a specific offer is loaded asynchronously.
	 */
	@Override
	public void onBitmapLoaded(int position, Bitmap bitmap) {
		// The range check drops results for positions that no longer exist after setOffers
		// replaced the list.
		if (position > 0 && position <= offers.length) {
			OfferItem item = (OfferItem) getItem(position);
			if (item != null) {
				item.setAvailable(false);
				item.setIcon(bitmap);

				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Setter method for newly loaded offers.
	 *
	 * @param offers array of loaded OfferItems.
	 */
	public void setOffers(OfferItem[] offers) {
		// A null array keeps the current offers, yet observers are still notified.
		if (offers != null) {
			this.offers = offers;
		}

		notifyDataSetChanged();
	}


}
