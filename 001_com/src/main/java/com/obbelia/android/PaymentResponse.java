package com.obbelia.android;

import android.content.Intent;

import com.obbelia.android.lib.model.Payment;

import java.util.Date;

/**
 * Result of a payment as handed to the app. It is built either from a stored Payment or from the
 * extras of a result Intent.
 */
public class PaymentResponse {
	private Date date;
	private long messageId;

	private int billingStatus;

	private String productName;

	private String sku;

	private String paymentCode;

	private String userId;

	private String serviceId;

	private String creditName;

	private String creditAmount;

	private String priceCurrency;

	private String priceAmount;

	protected PaymentResponse() {
	}

	/**
	 * Copies every field from the Payment, including the date. payment.getDate() must be epoch
	 * milliseconds, because that is what new Date(long) expects.
	 */
	public PaymentResponse(Payment payment) {
		messageId = payment.getMessageId();
		billingStatus = payment.getBillingStatus();
		productName = payment.getProductName();
		sku = payment.getSku();
		paymentCode = payment.getPaymentCode();
		userId = payment.getUserId();
		serviceId = payment.getServiceId();
		creditAmount = payment.getCreditAmount();
		creditName = payment.getCreditName();
		priceCurrency = payment.getPriceCurrency();
		priceAmount = payment.getPriceAmount();
		date = new Date(payment.getDate());
	}

	/**
	 * Reads the same extra keys that PaymentResultRunnable writes. The date is not in the extras,
	 * so it stays null here. A missing message id becomes -1 and a missing billing status becomes
	 * 0. Absent string extras stay null. Price and credit extras are only written for status 2
	 * with a config, so they can be null for other results.
	 */
	public PaymentResponse(Intent data) {
		this.messageId = data.getLongExtra("com.obbelia.android.result.MESSAGEID", -1);
		this.billingStatus = data.getIntExtra("com.obbelia.android.result.BILLINGSTATUS", 0);
		this.productName = data.getStringExtra("com.obbelia.android.result.PRODUCT_NAME");
		this.sku = data.getStringExtra("com.obbelia.android.result.SKU");
		this.paymentCode = data.getStringExtra("com.obbelia.android.result.PAYMENT_CODE");
		this.userId = data.getStringExtra("com.obbelia.android.result.USER_ID");
		this.serviceId = data.getStringExtra("com.obbelia.android.result.SERVICE_ID");
		this.creditAmount = data.getStringExtra("com.obbelia.android.result.CREDIT_AMOUNT");
		this.creditName = data.getStringExtra("com.obbelia.android.result.CREDIT_NAME");
		this.priceCurrency = data.getStringExtra("com.obbelia.android.result.PRICE_CURRENCY");
		this.priceAmount = data.getStringExtra("com.obbelia.android.result.PRICE_AMOUNT");
	}

	public Date getDate() {
		return date;
	}

	public long getMessageId() {
		return messageId;
	}

	public int getBillingStatus() {
		return billingStatus;
	}

	public String getProductName() {
		return productName;
	}

	public String getPaymentCode() {
		return paymentCode;
	}

	public String getUserId() {
		return userId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getCreditName() {
		return creditName;
	}

	public String getCreditAmount() {
		return creditAmount;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public String getPriceAmount() {
		return priceAmount;
	}

	protected void setBillingStatus(int billingStatus) {
		this.billingStatus = billingStatus;
	}

	protected void setProductName(String productName) {
		this.productName = productName;
	}

	protected void setPaymentCode(String paymentCode) {
		this.paymentCode = paymentCode;
	}

	protected void setUserId(String userId) {
		this.userId = userId;
	}

	protected void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	protected void setCreditName(String creditName) {
		this.creditName = creditName;
	}

	protected void setCreditAmount(String creditAmount) {
		this.creditAmount = creditAmount;
	}

	protected void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	protected void setPriceAmount(String priceAmount) {
		this.priceAmount = priceAmount;
	}

	protected void setSku(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
