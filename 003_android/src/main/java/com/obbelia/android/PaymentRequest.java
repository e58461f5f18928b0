/*
 * Holds the settings of one payment, filled by PaymentRequestBuilder through package-private
 * fields and read by PaymentActivity. Defaults are consumable, icon -1 and a credits multiplier of
 * 1.0.
 */
package com.obbelia.android;

public class PaymentRequest
{
  boolean consumable     = true;
  String displayString;
  int     iconResourceId = -1;
  String productName;
  String sku;
  double creditsMultiplier = 1.0D;
  String serviceId;
  String appSecret;
  
  PaymentRequest()
  {
  }
  
  final boolean isConsumable()
  {
    return consumable;
  }
  
  protected final String getDisplayString()
  {
    return displayString;
  }
  
  protected final String getProductName()
  {
    return productName;
  }
  
  protected final String getServiceId()
  {
    return serviceId;
  }
  
  protected final String getAppSecret()
  {
    return appSecret;
  }
  
  protected final String getSku()
  {
    return sku;
  }
}
