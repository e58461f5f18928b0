/*
 * Holds one offer's id, texts, link, price code, credit amount and icon, and copies them to and
 * from a Bundle under matching keys. The icon bitmap and the available flag are not written to the
 * Bundle. An item rebuilt from one therefore has a null icon and available false until they are
 * set again.
 */
package com.obbelia.android.lib.model;

import android.graphics.Bitmap;
import android.os.Bundle;

public final class OfferItem {
	private String guid;
	private String name;
	private String description;
	private String url;
	private String priceCode;
	private int creditAmount;
	private String iconUrl;
	private Bitmap icon;
	/**
	 * Read and written only through the synchronized accessors, so a value set on one thread is
	 * seen by any other thread that reads it.
	 */
	private boolean available = false;
	
	public OfferItem() {
	}
	
	/**
	 * Each string field is left null when its key is missing from the bundle.
	 */
	public OfferItem(Bundle bundle) {
		this();
		guid = bundle.getString("GUID");
		name = bundle.getString("NAME");
		description = bundle.getString("DESCRIPTION");
		url = bundle.getString("URL");
		icon = null;
		iconUrl = bundle.getString("ICON_URL");
		// Both this constructor and toBundle use the key CREDIT_AMMOUNT exactly as spelled. A
		// missing key reads as 0.
		creditAmount = bundle.getInt("CREDIT_AMMOUNT");
		priceCode = bundle.getString("PRICE_CODE");
	}
	
	public final void setGuid(String guid) {
		this.guid = guid;
	}
	public final void setName(String name) {
		this.name = name;
	}
	public final void setDescription(String description) {
		this.description = description;
	}
	public final void setUrl(String url) {
		this.url = url;
	}
	public final String getPriceCode() {
		return priceCode;
	}
	public final void setPriceCode(String priceCode) {
		this.priceCode = priceCode;
	}
	public final String getGuid() {
		return guid;
	}
	public final String getName() {
		return name;
	}
	public final String getDescription() {
		return description;
	}
	public final String getUrl() {
		return url;
	}
	
	public final Bitmap getIcon() {
		return icon;
	}
	
	public final void setIcon(Bitmap bitmap) {
		this.icon = bitmap;
	}
	
	public final void setIconUrl(String url) {
		this.iconUrl = url;
	}
	
	public final String getIconUrl() {
		return this.iconUrl;
	}
	
	
	public final int getCreditAmount() {
		return creditAmount;
	}

	public final void setCreditAmount(int creditAmount) {
		this.creditAmount = creditAmount;
	}

	public final synchronized boolean isAvailable() {
		return available;
	}

	public final synchronized void setAvailable(boolean available) {
		this.available = available;
	}

	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("GUID", guid);
		bundle.putString("NAME", name);
		bundle.putString("DESCRIPTION", description);
		bundle.putString("URL", url);
		bundle.putString("ICON_URL", this.iconUrl);
		bundle.putString("PRICE_CODE", priceCode);
		bundle.putInt("CREDIT_AMMOUNT", creditAmount);
		return bundle;
	}
}
