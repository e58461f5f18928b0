/*
 * Fluent builder that fills one PaymentRequest and checks it in build(). The product name and SKU
 * pass through Util.sanitize on the way in, and each setter returns the builder for chaining.
 */
package com.obbelia.android;

import android.text.TextUtils;

public class PaymentRequestBuilder
{
  /**
   * Every setter changes this one instance and build returns it as is, so setter calls made after
   * build also change the request already returned.
   */
  private PaymentRequest request = new PaymentRequest();
  
  public PaymentRequestBuilder setConsumable(boolean isConsumable)
  {
    request.consumable = isConsumable;
    
    return this;
  }
  
  public PaymentRequestBuilder setDisplayString(String displayString)
  {
    request.displayString = displayString;
    
    return this;
  }
  
  public PaymentRequestBuilder setProductName(String productName)
  {
    request.productName = Util.sanitize(productName);
    
    return this;
  }
  
  public PaymentRequestBuilder setService(String serviceId, String appSecret)
  {
    request.serviceId = serviceId;
    request.appSecret = appSecret;
    
    return this;
  }
  
  public PaymentRequestBuilder setSku(String sku)
  {
    request.sku = Util.sanitize(sku);
    
    return this;
  }
  
  public PaymentRequestBuilder setCreditsMultiplier(double creditsMultiplier)
  {
    request.creditsMultiplier = creditsMultiplier;
    
    return this;
  }
  
  public PaymentRequestBuilder setIcon(int iconResourceId)
  {
    request.iconResourceId = iconResourceId;
    
    return this;
  }
  
  public PaymentRequest build()
  {
    // The product name checked here has already passed through sanitize, so a name that sanitizes
    // to empty also fails for non-consumables.
    if (!request.consumable && TextUtils.isEmpty(request.productName))
    {
      throw new IllegalStateException("Product name is empty or invalid. Please specify a valid product name for non-consumable item by calling setProductName().");
    }
    
    // The service must come either from bundled properties or from both setService values; the
    // bundled properties are loaded again on each build.
    if (ServiceProperties.loadServiceProperties() == null && (TextUtils.isEmpty(request.serviceId) || TextUtils.isEmpty(request.appSecret)))
    {
      throw new IllegalStateException("No valid serviceId/appSecret found in bundled resources. You probably want to specify service manually by calling setService(String, String)");
    }
    
    return request;
  }
  
}
