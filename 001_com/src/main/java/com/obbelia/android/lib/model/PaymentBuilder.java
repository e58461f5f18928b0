package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.DebugLog;
import com.obbelia.android.StatusParser;

public class PaymentBuilder
{
    private Payment payment;
    private ActionContext serviceConfig;

    public PaymentBuilder(String serviceId, String language, long timestamp)
    {
        payment = new Payment();
        payment.timestamp = timestamp;
        payment.serviceId = serviceId;
        payment.language = language;
        payment.countryCode = "unknown";
        payment.currencyCode = "unknown";
    }

    public PaymentBuilder(ActionContext config)
    {
        serviceConfig = config;
        payment = new Payment();
        payment.timestamp = System.currentTimeMillis();
        payment.serviceId = config.getServiceId();
        payment.productName = config.getProductName();
        payment.language = config.getLanguage();

        if (serviceConfig.getMode() != 0)
        {
            // outside mode 0, country and currency stay 'unknown'
            payment.countryCode = "unknown";
            payment.currencyCode = "unknown";
        }
    }

    /**
     * Sets all the information about payed product.
     */
    public PaymentBuilder setInfo(String sku, String title, String credits, String category, String price)
    {
        payment.priceLabel = price;
        payment.sku = sku;
        payment.title = title;
        payment.credits = credits;
        payment.category = category;
        return this;
    }

    public PaymentBuilder setSkuAndTitle(String sku, String title)
    {
        if(sku != null)
        {
            payment.sku = sku;
        }
        if(title != null)
        {
            payment.title = title;
        }
        return this;
    }

    public PaymentBuilder setProduct(Product product)
    {
        if (serviceConfig.getMode() != 0)
        {
            // outside mode 0, country and currency stay 'unknown'
            payment.countryCode = "unknown";
            payment.currencyCode = "unknown";
        }
        else
        {
            payment.countryCode = product.getCountryCode();
            payment.currencyCode = product.getCurrencyCode();
        }
        DebugLog.debug("SKU from price: " + product.getPriceLabel());
        payment.priceLabel = product.getPriceLabel();
        payment.description = product.getDescription();
        payment.sku = product.getSku();
        payment.title = product.getTitle();
        payment.credits = product.computeCredits();
        if (product.isCreditsEnabled())
        {
            payment.creditMultiplier = product.getCreditMultiplier();
        }
        payment.category = product.getCategory();

        payment.serviceName = product.getServiceName();
        payment.shortCode = product.getShortCode();

        if (!TextUtils.isEmpty(product.getKeywordLabel()) && !TextUtils.isEmpty(product.getPriceFormatted()) && !TextUtils.isEmpty(product.getSmsKeyword()))
        {
            payment.keywordLabel = product.getKeywordLabel();
            payment.smsKeyword = product.getSmsKeyword();
            payment.priceFormatted = product.getPriceFormatted();
            payment.subscriptionPeriod = product.getSubscriptionPeriod();
            if (product.isRecurring())
            {
                payment.keywordType = 3;
            }
            else
            {
                payment.keywordType = 1;
            }
        }

        return this;
    }

    public PaymentBuilder setProductAt(int index)
    {
        Product product = serviceConfig.getProduct(index);
        setProduct(product);
        return this;
    }

    /**
     * Sets info about payment status.
     */
    public PaymentBuilder setStatus(String status, int statusCode)
    {
        payment.statusText = StatusParser.parse(status);
        payment.statusCode = statusCode;
        return this;
    }

    /**
     * Sets app specific reference string to payment.
     */
    public PaymentBuilder setReference(String reference)
    {
        payment.reference = reference;
        return this;
    }

    public Payment build()
    {
        return payment;
    }

}
