/*
 * Fills in a Message record for a payment step by step, and build returns that same Message. One
 * constructor starts from bare ids and a given timestamp and sets keyword and shortcode to
 * "unknown". The other copies the ids and name from a ServiceConfig and uses the current time.
 * Every setter returns the builder, so calls can be chained. setProduct and setProductAt read the
 * stored ServiceConfig, so they need the config constructor.
 */
package com.obbelia.android.lib.model;

import android.text.TextUtils;

import com.obbelia.android.Logger;

public class PaymentBuilder
{
    /**
     * Created once per builder. build returns this same instance, so setter calls made after build
     * still change the returned Message.
     */
    private Message payment;
    /**
     * Stays null when the id-based constructor is used.
     */
    private ServiceConfig serviceConfig;

    public PaymentBuilder(String serviceId, String appId, long timestamp)
    {
        payment = new Message();
        payment.createdAt = timestamp;
        payment.serviceId = serviceId;
        payment.appId = appId;
        payment.keyword = "unknown";
        payment.shortcode = "unknown";
    }

    public PaymentBuilder(ServiceConfig config)
    {
        serviceConfig = config;
        payment = new Message();
        payment.createdAt = System.currentTimeMillis();
        payment.serviceId = config.getServiceId();
        payment.serviceName = config.getName();
        payment.appId = config.getAppId();

        // With billing type 0, keyword and shortcode are not set here; setProduct fills them from
        // the product later.
        if (serviceConfig.getBillingType() != 0)
        {
            // outside mode 0, country and currency stay 'unknown'
            payment.keyword = "unknown";
            payment.shortcode = "unknown";
        }
    }

    /**
     * Sets all the information about payed product.
     */
    public PaymentBuilder setInfo(String priceAmount, String priceCurrency, String creditAmount, String creditName, String sku)
    {
        // Overwrites every field it is given, including with null values.
        payment.sku = sku;
        payment.priceAmount = priceAmount;
        payment.priceCurrency = priceCurrency;
        payment.creditAmount = creditAmount;
        payment.creditName = creditName;
        return this;
    }

    /**
     * A null argument keeps the current value, unlike setInfo, which writes nulls too.
     */
    public PaymentBuilder setPriceAmountAndCurrency(String priceAmount, String priceCurrency)
    {
        if(priceAmount != null)
        {
            payment.priceAmount = priceAmount;
        }
        if(priceCurrency != null)
        {
            payment.priceCurrency = priceCurrency;
        }
        return this;
    }

    public PaymentBuilder setProduct(ServiceSettings product)
    {
        // Billing type decides the values again here, so a product cannot bring its title and
        // description into a non-zero billing type.
        if (serviceConfig.getBillingType() != 0)
        {
            // outside mode 0, country and currency stay 'unknown'
            payment.keyword = "unknown";
            payment.shortcode = "unknown";
        }
        else
        {
            payment.keyword = product.getTitle();
            payment.shortcode = product.getDescription();
        }
        Logger.debug("SKU from price: " + product.getConfirmMessage());
        payment.sku = product.getConfirmMessage();
        payment.priceCode = product.getPrice();
        payment.priceAmount = product.getProductId();
        payment.priceCurrency = product.getProductName();
        payment.creditAmount = product.getScaledPrice();
        // priceMultiplier is written only when price rounding is on. Otherwise it keeps whatever
        // value it already had.
        if (product.isPriceRounding())
        {
            payment.priceMultiplier = product.getPriceFactor();
        }
        payment.creditName = product.getSubtitle();

        payment.confirmPattern = product.getCategory();
        payment.failedPattern = product.getChannel();

        // The opt-in fields are filled only when image url, expiry date and label are all
        // non-empty; the token may still be empty. Opt-in status becomes 3 for a pending product
        // and 1 otherwise.
        if (!TextUtils.isEmpty(product.getImageUrl()) && !TextUtils.isEmpty(product.getExpiryDate()) && !TextUtils.isEmpty(product.getLabel()))
        {
            payment.optinKeyword = product.getImageUrl();
            payment.optinShortcode = product.getLabel();
            payment.optinMtPattern = product.getExpiryDate();
            payment.optinMoPattern = product.getToken();
            if (product.isPending())
            {
                payment.optinStatus = 3;
            }
            else
            {
                payment.optinStatus = 1;
            }
        }

        return this;
    }

    public PaymentBuilder setProductAt(int index)
    {
        // The index goes straight to getPrice, so what happens for an out-of-range index depends
        // on ServiceConfig.
        ServiceSettings product = serviceConfig.getPrice(index);
        setProduct(product);
        return this;
    }

    /**
     * Sets info about payment status.
     */
    public PaymentBuilder setStatus(String status, int statusCode)
    {
        payment.setBillingStatus(statusCode);
        return this;
    }

    /**
     * Sets app specific reference string to payment.
     */
    public PaymentBuilder setReference(String reference)
    {
        // The reference is stored in the Message's product field.
        payment.product = reference;
        return this;
    }

    public Message build()
    {
        return payment;
    }

}
