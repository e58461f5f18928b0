package com.obbelia.android.lib.model;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.obbelia.android.DatabaseManager;
import com.obbelia.android.ObbeliaActivity;
import com.obbelia.android.Logger;
import com.obbelia.android.Tracker;

import java.util.HashMap;

/**
 * Class handles callback from JavaScript. Used for internal purposes of the SDK.
 */
public class ObbeliaAndroid {

	/** Activity which waits for result. */
	private final ObbeliaActivity activity;
	/** ServiceConfig instance, which keeps the metadata about service. */
	private final ServiceConfig service;
	/** Message instance, which is used to collect and store payment details. */
	private final Message message;
	/** Web view which is used to show the widget. */
	private final WebView webView;

	/**
	 * Constructor.
	 * 
	 * @param activity Context for receiving the widget payment results.
	 * @param service Instance initialized with service representation.
	 * @param message Object encapsulating payment details.
	 * @param webView WebView which is created for widget payments.
	 */
	public ObbeliaAndroid(ObbeliaActivity activity, ServiceConfig service, Message message, WebView webView) {
		this.activity = activity;
		this.service = service;
		this.message = message;
		this.webView = webView;
	}

	/**
	 * Callback invoked by Widget when successful payment occurs.
	 * 
	 * @param id Identifier of payment, not used.
	 * @param amount How many units of the virtual credit user bought.
	 * @param price Price the user paid.
	 * @param currency Currency of the price.
	 * @param creditName Name of the virtual credit.
	 */
	@JavascriptInterface
	public void onSuccess(String id, String amount, String price, String currency, String creditName) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("price", price);
		params.put("currency", currency);
		Tracker.trackEvent("Widget payment succesful", params);
		if (!TextUtils.isEmpty(creditName) && !"undefined".equals(creditName) && !"1".equals(amount)) {
			service.setVirtualCreditSales(true);
			service.getPrice(0).setSubtitle(creditName);
			message.setCreditName(creditName);
			message.setCreditAmount(amount);
		}
		message.setPriceCurrency(currency);
		message.setPriceAmount(price);
		message.setBillingStatus(2);
		DatabaseManager dbManager = DatabaseManager.getInstance(activity.getApplicationContext());
		SQLiteDatabase db = dbManager.openDatabase();
		message.save(db);
		dbManager.closeDatabase();
		message.broadcastStatus(activity);
		// The page calls in on the bridge thread; the dialog and the web view belong to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 13 is the id of the widget dialog
				activity.removeDialog(13);
				activity.onPayment(message);
				releaseWebView();
			}
		});
	}

	/**
	 * Callback invoked by Widget when unsuccessful payment occurs.
	 */
	@JavascriptInterface
	public void onFailed() {
		Tracker.trackEvent("Widget payment failed");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.removeDialog(13);
				releaseWebView();
				activity.cancelPayment(false);
			}
		});
	}

	/**
	 * Callback invoked by Widget when close event occurs.
	 */
	@JavascriptInterface
	public void onClose() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.removeDialog(13);
				releaseWebView();
				activity.cancelPayment(false);
			}
		});
	}
	
	private void releaseWebView() {
		Logger.debug("Widget downing tear.");
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
	}
}
