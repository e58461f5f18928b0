/*
 * Base activity that apps extend to start a payment and receive its outcome. makePayment checks a
 * PaymentRequest, logs any missing permission, packs the request into extras for ObbeliaActivity
 * and starts it for a result with request code 234567. onActivityResult unpacks result extras
 * under that same code into a PaymentResponse and dispatches it to one of the empty hooks that
 * subclasses override.
 */
package com.obbelia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public abstract class PaymentActivity extends Activity
{
  protected final void makePayment(PaymentRequest parameters)
  {
    Logger.debug("Starting payment. Obbelia in-app library v8.0 build 580");
    Intent paymentIntent = new Intent(this, ObbeliaActivity.class);
    
    // This is the same rule build() enforces; here it fails with IllegalArgumentException before
    // anything is started.
    if (!parameters.isConsumable() && TextUtils.isEmpty(parameters.getProductName()))
    {
      throw new IllegalArgumentException("Payment is non-consumable but no valid product name was specified.");
    }
    
    // These checks only log; the payment proceeds even when a permission is missing.
    requestPermission("android.permission.INTERNET");
    requestPermission("android.permission.ACCESS_NETWORK_STATE");
    requestPermission("android.permission.READ_PHONE_STATE");
    requestPermission("android.permission.RECEIVE_SMS");
    requestPermission("android.permission.SEND_SMS");
    
    paymentIntent.putExtra("com.obbelia.android.extra.DISPLAY_STRING", parameters.getDisplayString());
    paymentIntent.putExtra("com.obbelia.android.extra.PRODUCT_NAME", parameters.getProductName());
    
    paymentIntent.putExtra("com.obbelia.android.extra.PRODUCT_ID", parameters.getSku());
    
    // The product type is encoded as 0 for consumable and 1 for non-consumable.
    paymentIntent.putExtra("com.obbelia.android.extra.PRODUCT_TYPE", parameters.isConsumable() ? 0 : 1);
    paymentIntent.putExtra("com.obbelia.android.extra.CREDITS_MULT", parameters.creditsMultiplier);
    paymentIntent.putExtra("com.obbelia.android.extra.LOGO_RESOURCE_ID", parameters.iconResourceId);
    // The cast to String picks the putExtra(String, String) overload for the null value.
    paymentIntent.putExtra("com.obbelia.android.extra.RESOURCE_PATH", (String)null);
    
    // The service extras are sent only when both values are non-empty; otherwise neither is sent.
    if (!TextUtils.isEmpty(parameters.getServiceId()) && !TextUtils.isEmpty(parameters.getAppSecret()))
    {
      paymentIntent.putExtra("com.obbelia.android.extra.SERVICE_ID", parameters.getServiceId());
      paymentIntent.putExtra("com.obbelia.android.extra.APP_SECRET", parameters.getAppSecret());
    }
    
    // 234567 must match the check at the top of onActivityResult.
    startActivityForResult(paymentIntent, 234567);
  }
  
  private void requestPermission(String permission)
  {
    if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
    {
      Logger.error(String.format("Required permission \"%s\" is NOT granted.", new Object[]
      {
        permission
      }));
    }
  }
  
  /**
   * When a payment is executed, this callback will receive the decoded result.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    try
    {
      if (requestCode != 234567)
      {
        super.onActivityResult(requestCode, resultCode, data);
        return;
      }
      // With no result data, no hook runs at all, not even onPaymentCanceled.
      if(data == null) return;
      PaymentResponse response = new PaymentResponse();
      
      // Missing extras default to message id -1 and status 0, which is NOT_SENT.
      response.setMessageId(data.getLongExtra("com.obbelia.android.result.MESSAGEID", -1));
      response.setBillingStatus(data.getIntExtra("com.obbelia.android.result.BILLINGSTATUS", 0));
      
      response.setProductName(data.getStringExtra("com.obbelia.android.result.PRODUCT_NAME"));
      response.setSku(data.getStringExtra("com.obbelia.android.result.SKU"));
      response.setPaymentCode(data.getStringExtra("com.obbelia.android.result.PAYMENT_CODE"));
      response.setUserId(data.getStringExtra("com.obbelia.android.result.USER_ID"));
      response.setServiceId(data.getStringExtra("com.obbelia.android.result.SERVICE_ID"));
      response.setCreditAmount(data.getStringExtra("com.obbelia.android.result.CREDIT_AMOUNT"));
      response.setCreditName(data.getStringExtra("com.obbelia.android.result.CREDIT_NAME"));
      response.setPriceAmount(data.getStringExtra("com.obbelia.android.result.PRICE_AMOUNT"));
      response.setPriceCurrency(data.getStringExtra("com.obbelia.android.result.PRICE_CURRENCY"));
      
      new StringBuilder("Payment result: ").append(response.getBillingStatus()).toString();
      
      // Cancellation is checked before the status, so onPaymentCanceled runs whatever status came
      // back.
      if (resultCode == Activity.RESULT_CANCELED)
      {
        onPaymentCanceled(response);
        return;
      }
      
      
      if (resultCode == Activity.RESULT_OK)
      {
        // NOT_SENT or any unlisted status matches no case, so no hook runs; result codes other
        // than OK and CANCELED also reach no hook.
        switch (response.getBillingStatus())
        {
          case Obbelia.MESSAGE_STATUS_PENDING:
            onPaymentPending(response);
            break;

          case Obbelia.MESSAGE_STATUS_BILLED:
            onPaymentSuccess(response);
            break;

          case Obbelia.MESSAGE_STATUS_FAILED:
            onPaymentFailed(response);
            break;
          case Obbelia.MESSAGE_STATUS_USE_ALTERNATIVE_METHOD:
        	onUseAlternativePaymentMethod(response);
        	break;
        }
      }
    }
    catch (Exception ex)
    {
      // Exceptions, including those thrown by subclass hooks, are logged and swallowed.
      Logger.logException(ex);
    }
    
  }
  
  /* Own events */
  protected void onPaymentCanceled(PaymentResponse response) {}
  
  protected void onPaymentSuccess(PaymentResponse response) {}
  
  protected void onPaymentFailed(PaymentResponse response) {}
  
  protected void onPaymentPending(PaymentResponse response) {}
  
  protected void onUseAlternativePaymentMethod(PaymentResponse response){}
  
}
