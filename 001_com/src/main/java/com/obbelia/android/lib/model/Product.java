/*
 * Serializable bean that describes one offer for display and is mostly plain getters and setters.
 * Its only logic is the credit display. computeCredits scales creditAmount by creditMultiplier and
 * rounds the result down. formatPrice puts that figure into priceTemplate in place of the raw
 * amount. When credits are disabled, both methods return their input values unchanged.
 */
package com.obbelia.android.lib.model;

import com.obbelia.android.Logger;

import java.io.Serializable;

/**
 * All available variables are shown here that can be fetched on a payment. These fields may be used if you want to
 * predefine screen with available offers for example.
 */
public class Product implements Serializable
{

    private String sku;
    private String title;
    private String description;
    private boolean free;
    private String type;
    private String priceLabel;
    private String currencyName;
    private String currencyCode;
    private String countryCode;
    private String creditAmount;
    private String category;
    private String priceTemplate;
    private String smsKeyword;
    private String keywordLabel;
    private String priceFormatted;
    private boolean recurring;
    private String subscriptionPeriod;
    private String shortCode;
    private String serviceName;
    private String operatorName;
    /**
     * The default of 1 leaves a whole-number credit amount unchanged, so formatPrice returns the
     * template as it was written.
     */
    private double creditMultiplier = 1;
    /**
     * When credits are disabled, both computeCredits and formatPrice skip the multiplier entirely.
     */
    private boolean creditsEnabled = true;

    public String getSku()
    {
        return sku;
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public boolean isFree()
    {
        return free;
    }

    public void setFree(boolean free)
    {
        this.free = free;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getCurrencyName()
    {
        return currencyName;
    }

    public void setCurrencyName(String currencyName)
    {
        this.currencyName = currencyName;
    }

    public String getCurrencyCode()
    {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode)
    {
        this.currencyCode = currencyCode;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public void setCountryCode(String countryCode)
    {
        this.countryCode = countryCode;
    }

    /**
     * There is no getter. creditAmount is read only by computeCredits and formatPrice, where it is
     * both the number to scale and the text to find in the template.
     */
    public void setCreditAmount(String creditAmount)
    {
        this.creditAmount = creditAmount;
    }

    @Override
    public String toString()
    {
        return null;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    /**
     * Scaled credits appear only when this template contains the creditAmount text.
     */
    public void setPriceTemplate(String priceTemplate)
    {
        this.priceTemplate = priceTemplate;
    }

    public String getSmsKeyword()
    {
        return smsKeyword;
    }

    public void setSmsKeyword(String smsKeyword)
    {
        this.smsKeyword = smsKeyword;
    }

    public String getKeywordLabel()
    {
        return keywordLabel;
    }

    public void setKeywordLabel(String keywordLabel)
    {
        this.keywordLabel = keywordLabel;
    }

    public String getPriceFormatted()
    {
        return priceFormatted;
    }

    public void setPriceFormatted(String priceFormatted)
    {
        this.priceFormatted = priceFormatted;
    }

    public boolean isRecurring()
    {
        return recurring;
    }

    public void setRecurring(boolean recurring)
    {
        this.recurring = recurring;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod)
    {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getSubscriptionPeriod()
    {
        return subscriptionPeriod;
    }

    public void setShortCode(String shortCode)
    {
        this.shortCode = shortCode;
    }

    public String getShortCode()
    {
        return shortCode;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setOperatorName(String operatorName)
    {
        this.operatorName = operatorName;
    }

    public String getOperatorName()
    {
        return operatorName;
    }

    public void setCreditMultiplier(double creditMultiplier)
    {
        this.creditMultiplier = creditMultiplier;
    }

    public double getCreditMultiplier()
    {
        return creditMultiplier;
    }

    public boolean isCreditsEnabled()
    {
        return creditsEnabled;
    }

    public void setCreditsEnabled(boolean creditsEnabled)
    {
        this.creditsEnabled = creditsEnabled;
    }

    /**
     * Returns priceTemplate with the first match of creditAmount replaced by the scaled figure.
     * Example: template "100 coins for 1 EUR", amount "100" and multiplier 1.5 give "150 coins for
     * 1 EUR". replaceFirst treats creditAmount as a regular expression, so a '.' in it matches any
     * character.
     */
    public String formatPrice()
    {
        if (creditsEnabled)
        {
            if (creditAmount == null)
            {
                return priceTemplate;
            }

            String creditsStr = computeCredits();
            if (creditsStr == null)
            {
                return priceTemplate;
            }
            
            // priceTemplate must be set whenever creditAmount is; a null template at this point
            // throws NullPointerException.
            return priceTemplate.replaceFirst(creditAmount, creditsStr);
        }

        return priceTemplate;
    }

    /**
     * Parses creditAmount as an int, multiplies it by creditMultiplier and rounds down. For
     * example, "100" with 1.5 gives "150", and "7" with 0.5 gives "3". A non-integer amount such
     * as "2.5", or a null one, makes parseInt throw NumberFormatException; the amount is then
     * returned unchanged after a warning.
     */
    public String computeCredits()
    {
        if (creditsEnabled)
        {
            try
            {
                int amount = Integer.parseInt(creditAmount);
                // Math.floor changes the result only for negative products. A plain (int) cast
                // truncates toward zero, so -7 × 0.5 = -3.5 gives -4 here rather than -3.
                return Integer.toString((int) Math.floor(amount * creditMultiplier));
            }
            catch (NumberFormatException ex)
            {
                Logger.warn("Failed to parse credit amount.");
                return creditAmount;
            }
        }

        return creditAmount;
    }

    public void setPriceLabel(String priceLabel)
    {
        this.priceLabel = priceLabel;
    }

    public String getPriceLabel()
    {
        return priceLabel;
    }

}
