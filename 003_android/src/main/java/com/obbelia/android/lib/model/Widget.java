package com.obbelia.android.lib.model;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obbelia.android.DeviceUtils;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.MccMnc;
import com.obbelia.android.SignedUriBuilder;
import com.obbelia.android.Statistics;
import com.obbelia.android.Tracker;

/**
 * Handles purchases through the mobile widget, which is shown in a {@link WebView} inside a {@link Dialog}.
 */
public final class Widget {
	
	/**
	 * Indicates whether widget payment option is enabled.
	 */
	public static boolean enabled = true;
	
    /**
     * Creates a {@link Dialog} which will launch and handle widget purchase.
     * 
     * @param context Context used to create the dialog and its views.
     * @param message Message instance initialized with payment data.
     * @param secret Secret passed to the URL builder.
     * @param sku Product SKU, added to the URL if not empty.
     * @param displayString Text shown to the user, added to the URL if not empty.
     * @param multiplier Credits multiplier.
     * @param fetchingErrorCode Error code of the earlier price fetch, 0 if none.
     * @return {@link Dialog} which loads the widget.
     */
	public static Dialog createDialog(Context context, Message message, String secret, String sku, String displayString, double multiplier, int fetchingErrorCode) {
		Tracker.trackEvent("Starting to load widget");
		Statistics.addParam("widget", "true");
		Dialog dialog = new Dialog(context);
		Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(1, 1, Config.ARGB_8888)));
		WebView webView = new WebView(context);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		// Enable DOM storage through reflection
		try {
			WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke(webView.getSettings(), true);
		} catch (Exception e) {
		}
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setId(1);
		webView.setPadding(0, 0, 0, 0);
		webView.setFocusable(true);
		webView.setOnTouchListener(new TouchFocusListener());
		LinearLayout layout = new LinearLayout(context);
		layout.addView(webView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.setMinimumHeight(180);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			// Use a software layer for the web view, set through reflection
			try {
				View.class.getMethod("setLayerType", int.class, Paint.class).invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception e) {
			}
		}
		
		String serviceId = message.getServiceId();
		String userId = message.getUserId();
		String product = message.getProduct();
		String code = message.getRequestId();
		SignedUriBuilder uriBuilder = new SignedUriBuilder();
		uriBuilder.setScheme("https").setAuthority("payments.example").appendPath("mobile_widget");
		uriBuilder.setSecret(secret);
		uriBuilder.addParam("service_id", serviceId);
		uriBuilder.addParam("user_id", userId);
		uriBuilder.addParam("product_name", product);

		if (!TextUtils.isEmpty(displayString)) {
			uriBuilder.addParam("display_string", displayString);
		}
		uriBuilder.addParam("multiplier", String.format("%.2f", multiplier));
		uriBuilder.addParam("payment_code", code);
		String inapp = "unknown";
		switch (fetchingErrorCode) {
			case -73:
			case -71:
			case -7:
			case 0:
				inapp = "tablet";
				break;
			case 5:
			case 6:
			case 7:
			case 31:
			case 32:
			case 51:
			case 72:
				inapp = "not_supported";
				break;
		}
		uriBuilder.addParam("inapp", inapp);
		
		MccMnc operator = DeviceUtils.getMccMnc(context);
		// -1 marks an unknown value, as 0 is a valid code
		if (operator.mnc != -1) {
			uriBuilder.addParam("mnc", Integer.toString(operator.mnc));
		} 
		if (operator.mcc != -1) {
			uriBuilder.addParam("mcc", Integer.toString(operator.mcc));
		}
		String subscriberPhoneNumber = DeviceUtils.getPhoneNumber(context);
		if (!TextUtils.isEmpty(subscriberPhoneNumber)) {	
			uriBuilder.addParam("msisdn", subscriberPhoneNumber);
		}
		uriBuilder.addParam("android", "8.0.580");
		if (!TextUtils.isEmpty(sku)) {
			uriBuilder.addParam("sku", sku);
		}
		webView.loadUrl(uriBuilder.build().toString());
		return dialog;
	}

	/**
	 * Configures the {@link WebView} and {@link Dialog} that got created for widget payment.
	 * 
	 * @param dialog {@link Dialog} that will handle the payment.
	 * @param message {@link Message} object initialized with payment data.
	 * @param activity {@link ObbeliaActivity} that started and is waiting to handle the result of Dialog.
	 * @param service {@link ServiceConfig} representing service metadata.
	 */
	public static void attachHandlers(Dialog dialog, Message message, ObbeliaActivity activity, ServiceConfig service) {
		WebView dialogView = (WebView) dialog.findViewById(1);
		dialogView.requestFocus();
		dialogView.addJavascriptInterface(new ObbeliaAndroid(activity, service, message, dialogView), "ObbeliaAndroid");
		dialog.setOnCancelListener(new DialogCancelListener(activity));
		dialogView.setWebChromeClient(new JsDialogChromeClient());
		dialogView.setWebViewClient(new ObbeliaWebViewClient(activity));
	}
	
	/**
	 * Creates a {@link ServiceConfig} object with billing type 3.
	 * 
	 * @see ServiceConfig
	 * @param serviceId Id of the service.
	 * @param productionSecret Secret of the service.
	 * @return {@link ServiceConfig} instance.
	 */
	public static ServiceConfig createService(String serviceId, String productionSecret) {
		ServiceConfig service = new ServiceConfig(serviceId, productionSecret);
		service.setBillingType(3);
		return service;
	}
	
}
