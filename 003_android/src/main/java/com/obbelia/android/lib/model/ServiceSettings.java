/*
 * Serializable holder for one product's settings, with most fields as plain getter and setter
 * pairs. Its logic lies in price scaling: getScaledPrice multiplies the integer rawPrice by
 * priceFactor and floors the result. getFormattedTemplate puts that scaled value into the template
 * in place of the raw price. Both fall back to the unscaled value when rounding is off or the
 * price isn't a whole number.
 */
package com.obbelia.android.lib.model;

import java.io.Serializable;

public final class ServiceSettings implements Serializable {
	private String productId;
	private String productName;
	private String price;
	private boolean taxIncluded;
	private String currency;
	private String description;
	private String title;
	/**
	 * Integer text as delivered; getScaledPrice derives the shown price from it, and
	 * getFormattedTemplate searches the template for it.
	 */
	private String rawPrice;
	private String subtitle;
	private String template;
	private String label;
	private String imageUrl;
	private String expiryDate;
	private String token;
	private String channel;
	private String category;
	private String shortCode;
	private String confirmMessage;

	private boolean pending;
	/**
	 * The default factor 1 leaves prices unchanged, and rounding is on by default.
	 */
	private double priceFactor = 1d;
	private boolean priceRounding = true;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isTaxIncluded() {
		return taxIncluded;
	}

	public void setTaxIncluded(boolean taxIncluded) {
		this.taxIncluded = taxIncluded;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRawPrice(String price) {
		this.rawPrice = price;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public boolean isPending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	@Override
	public String toString() {
		return null;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannel() {
		return channel;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setPriceFactor(double priceFactor) {
		this.priceFactor = priceFactor;
	}

	public double getPriceFactor() {
		return priceFactor;
	}

	public boolean isPriceRounding() {
		return priceRounding;
	}

	public void setPriceRounding(boolean priceRounding) {
		this.priceRounding = priceRounding;
	}

	public String getFormattedTemplate() {
		// Example: template "Pay 199 now", rawPrice "199" and factor 0.5 give 99.5, floored to
		// "Pay 99 now". replaceFirst reads rawPrice as a regular expression and replaces only the
		// first match.
		if (priceRounding && rawPrice != null) {
			String scaledPrice = getScaledPrice();
			if(scaledPrice != null) {
				return template.replaceFirst(rawPrice, scaledPrice);
			}
		}
		return template;
	}

	public String getScaledPrice() {
		if (priceRounding) {
			try {
				// Example: rawPrice "199" with factor 0.9 gives 179.1, floored to 179. A decimal
				// such as "1.99", or a null rawPrice, makes parseInt throw, and the raw value is
				// returned.
				int price = (int) Math.floor(Integer.parseInt(rawPrice)
						* priceFactor);
				return Integer.toString(price);
			} catch (NumberFormatException e) {
			}
			// If failed - just return raw price
		}
		// With rounding off, the raw price is returned as is, even when priceFactor differs from
		// 1.
		return rawPrice;
	}

	public void setConfirmMessage(String confirmMessage) {
		this.confirmMessage =confirmMessage;
	}

	public String getConfirmMessage() {
		return confirmMessage;
	}
}
