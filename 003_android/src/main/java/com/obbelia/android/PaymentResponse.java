/*
 * Holds the outcome of one payment as plain fields, filled either from a stored Message or from
 * the extras of a result Intent, and read through getters. Subclasses can start from the protected
 * no-argument constructor and fill the same fields through the final protected setters. The two
 * filling paths differ: only the Message path sets the date. The Intent path falls back to -1 for
 * the message id and 0 for the billing status when those extras are absent, and absent string
 * extras stay null.
 */
package com.obbelia.android;

import android.content.Intent;

import com.obbelia.android.lib.model.Message;

import java.util.Date;

/**
 * Wraps payment data from {@link Message}.
 */

public class PaymentResponse {
    /**
     * Set only by the Message constructor, and there is no setter, so objects from the Intent
     * constructor or the no-argument constructor return null from getDate.
     */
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

    /**
     * Leaves every field at its Java default (null or 0) for a subclass to fill through the
     * protected setters.
     */
    protected PaymentResponse() {}

    /**
     * paymentCode is taken from the request id, not from a same-named field.
     */
    public PaymentResponse(Message message) {
        messageId = message.getRowId();
        billingStatus = message.getBillingStatus();
        productName = message.getProduct();
        sku = message.getSku();
        paymentCode = message.getRequestId();
        userId = message.getUserId();
        serviceId = message.getServiceId();
        creditAmount = message.getCreditAmount();
        creditName = message.getCreditName();
        priceCurrency = message.getPriceCurrency();
        priceAmount =  message.getPriceAmount();
        // getCreatedAt is taken as milliseconds since the epoch, which is what java.util.Date
        // expects.
        date = new Date(message.getCreatedAt());
    }

    public PaymentResponse(Intent data) {
        // Each value is read from an extra under its own key. A missing long or int extra gives
        // the default passed here, so an empty Intent yields messageId -1 and billingStatus 0.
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

    /**
     * The setters are final and protected, so subclasses can fill the fields but cannot change how
     * they are stored.
     */
    protected final void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    protected final void setBillingStatus(int billingStatus) {
        this.billingStatus = billingStatus;
    }

    protected final void setProductName(String productName) {
        this.productName = productName;
    }

    protected final void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    protected final void setUserId(String userId) {
        this.userId = userId;
    }

    protected final void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    protected final void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    protected final void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    protected final void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    protected final void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    protected final void setSku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
