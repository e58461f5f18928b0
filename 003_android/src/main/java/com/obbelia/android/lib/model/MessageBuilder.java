package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.Util;

/**
 * Builds a Message step by step; build() hands out the same instance, so later builder calls still
 * change it.
 */
public final class MessageBuilder {

	private ServiceConfig service;
	private Message message;

	/**
	 * createdAt is set to now. When getBillingType() is non-zero, keyword and shortcode are "unknown".
	 */
	public MessageBuilder(ServiceConfig service) {
		this.service = service;
		this.message = new Message();
		this.message.createdAt = System.currentTimeMillis();
		this.message.serviceId = service.getServiceId();
		this.message.serviceName = service.getName();
		this.message.appId = service.getAppId();
		if (service.getBillingType() != 0) {
			this.message.keyword = "unknown";
			this.message.shortcode = "unknown";
		}
	}

	/**
	 * Has no ServiceConfig, so withPrice and withPriceAt need the other constructor; keyword and
	 * shortcode are always "unknown".
	 */
	public MessageBuilder(String serviceId, String appId, long createdAt) {
		this.message = new Message();
		this.message.createdAt = createdAt;
		this.message.serviceId = serviceId;
		this.message.appId = appId;
		this.message.keyword = "unknown";
		this.message.shortcode = "unknown";
	}

	public MessageBuilder withCredit(String priceAmount, String currency, String creditAmount, String creditName,
									 String productSku) {
		this.message.sku = productSku;
		this.message.priceAmount = priceAmount;
		this.message.priceCurrency = currency;
		this.message.creditAmount = creditAmount;
		this.message.creditName = creditName;
		return this;
	}
	public MessageBuilder withPrice(ServiceSettings entry) {
		if (this.service.getBillingType() != 0) {
			this.message.keyword = "unknown";
			this.message.shortcode = "unknown";
		} else {
			this.message.keyword = entry.getTitle();
			this.message.shortcode = entry.getDescription();
		}

		this.message.sku = entry.getConfirmMessage();
		this.message.priceCode = entry.getPrice();
		this.message.priceAmount = entry.getProductId();
		this.message.priceCurrency = entry.getProductName();
		this.message.creditAmount = entry.getScaledPrice();
		// Without price rounding the multiplier stays 1.
		if (entry.isPriceRounding()) {
			this.message.priceMultiplier = entry.getPriceFactor();
		}
		this.message.creditName = entry.getSubtitle();
		this.message.confirmPattern = entry.getCategory();
		this.message.failedPattern = entry.getChannel();
		// Opt-in fields are set only when image url, expiry date and label are all non-empty;
		// status 3 if pending, else 1, the two states handleMoMessage acts on.
		if (!TextUtils.isEmpty(entry.getImageUrl()) && !TextUtils.isEmpty(entry.getExpiryDate())
				&& !TextUtils.isEmpty(entry.getLabel())) {
			this.message.optinKeyword = entry.getImageUrl();
			this.message.optinShortcode = entry.getLabel();
			this.message.optinMtPattern = entry.getExpiryDate();
			this.message.optinMoPattern = entry.getToken();

			if (entry.isPending()) {
				this.message.optinStatus = 3;
			} else {
				this.message.optinStatus = 1;
			}
		}

		return this;
	}

	public MessageBuilder withPriceAt(int priceIndex) {
		return withPrice(this.service.getPrice(priceIndex));
	}

	public MessageBuilder withProduct(String product, int productType) {
		this.message.product = Util.sanitize(product);
		this.message.productType = productType;
		return this;
	}

	public MessageBuilder withUserId(String userId) {
		this.message.userId = userId;
		return this;
	}

	public Message build() {
		return this.message;
	}
}
