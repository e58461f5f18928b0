/*
 * Holds a payment service's settings, texts, price list, offers and queue of DCB actions, and
 * moves them to and from an Android Bundle. The Bundle constructor and toBundle use the same key
 * names, so the fields toBundle writes come back when the bundle is read. Because toBundle empties
 * the action queue while writing it, the saved object is left with no actions. validate checks
 * that a service that is not an offer service has the fields it needs. The queue is consumed in
 * order by pollDcbAction, one action per call, until getDcbActionCount reaches zero.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.Action;
import com.obbelia.android.MoAction;
import com.obbelia.android.PaymentException;
import com.obbelia.android.TriggerAction;

import java.util.ArrayList;
import java.util.LinkedList;

public final class ServiceConfig {
	
	/**
	 * Must be non-empty for validate to pass, unless offersUrl is set.
	 */
	private String serviceId;
	
	private String appId;
	
	private String name;
	
	private boolean showHistory;
	
	private boolean skipPaymentDialog;
	
	private boolean virtualCreditSales;
	
	/**
	 * Kept as text; nothing here parses it.
	 */
	private String vat;
	
	/** The name of the credits to be sold in the widget 
	 * 
	 */
	private String creditName;
	
	/** Timeout in seconds (default 180).
	 */
	private long timeout = 180;
	
	private String supportWebsite;
	
	private String supportEmail;
	
	private String supportPhone;
	
	private String englishInfo;
	
	private String localInfo;
	
	private String englishLegal;
	
	private String localLegal;
	
	private String englishPending;
	
	private String localPending;
	
	private String footer;
	private String footerUrl;
	private String footerHtml;
	private String braintreeKey;
	
	private String alternativeFlow;
	
	/** Pending text is enabled by default.
	 */
	private boolean enablePendingText = true;
	
	private String confirmationText = null;
	
	private String confirmationHtml = null;
	
	/**
	 * Holds ServiceSettings entries, since getPrice casts each element to that type. The whole
	 * list is stored in and read from the Bundle as a single Serializable under PRICES.
	 */
	private ArrayList prices = new ArrayList();
	
	private String offersError;
	
	private String offersDescription;
	
	private String offersUrl;
	
	/**
	 * Null until set; the Bundle constructor always assigns an array, which is empty when no offer
	 * count was stored.
	 */
	private OfferItem[] offers;
	
	private TriggerAction offerTrigger;
	
	private String cmccServiceId;
	private String cmccUrl;
	private String cmccShortcode;
	
	/**
	 * FIFO queue: addDcbAction appends at the tail, and pollDcbAction removes and returns the
	 * head, or null once the queue is empty.
	 */
	private LinkedList dcbActions;
	
	/**
	 * Optional; it is written to the Bundle only when non-null and read back only when the
	 * DCB_CANCEL bundle exists.
	 */
	private Action cancelAction;
	
	/** Determines if this is a DCB Service
	 * 1 - DCB
	 * 0 - not DCB
	 */
	private int billingType = 0;
	
	/**
	 * Only the two ids are set. Every other field keeps its initializer, for example timeout 180
	 * and billingType 0, and the price list and action queue start empty.
	 */
	public ServiceConfig(String serviceId, String appId) {
		this.serviceId = serviceId;
		this.appId = appId;
		prices = new ArrayList();
		dcbActions = new LinkedList();
	}
	/**
	 * With a null bundle every field keeps its default: timeout 180, pending text on, empty prices
	 * and actions, and billingType 0.
	 */
	public ServiceConfig(Context context, Bundle bundle) {
		prices = new ArrayList();
		dcbActions = new LinkedList();
		
		if (bundle != null) {
			serviceId = bundle.getString("SERVICEID");
			appId = bundle.getString("APPID");
			name = bundle.getString("NAME");
			showHistory = bundle.getBoolean("SHOW_HISTORY", false);
			skipPaymentDialog = bundle.getBoolean("SKIP_PAYMENT_DIALOG", false);
			virtualCreditSales = bundle.getBoolean("VIRTUAL_CREDIT_SALES", false);
			vat = bundle.getString("VAT");
			// Falls back to 180 when TIMEOUT is absent, the same value as the field's initializer.
			timeout = bundle.getLong("TIMEOUT", 180);
			creditName = bundle.getString("CREDIT_NAME");
			supportWebsite = bundle.getString("SUPPORTWEBSITE");
			supportEmail = bundle.getString("SUPPORTEMAIL");
			supportPhone = bundle.getString("SUPPORTPHONE");
			englishInfo = bundle.getString("ENGLISHINFO");
			localInfo = bundle.getString("LOCALINFO");
			englishLegal = bundle.getString("ENGLISHLEGAL");
			localLegal = bundle.getString("LOCALLEGAL");
			englishPending = bundle.getString("ENGLISHPENDING");
			localPending = bundle.getString("LOCALPENDING");
			footer = bundle.getString("FOOTER");
			alternativeFlow = bundle.getString("ALTERNATIVE_FLOW");
			enablePendingText = bundle.getBoolean("ENABLE_PENDING_TEXT", true);
			confirmationText = bundle.getString("KEY_CONFIRMATION_TEXT");
			confirmationHtml = bundle.getString("KEY_CONFIRMATION_HTML");
			// Replaces the empty list created above with the stored list.
			prices = (ArrayList) bundle.getSerializable("PRICES");
			offersError = bundle.getString("KEY_OFFERS_ERROR");
			offersDescription = bundle.getString("KEY_OFFERS_DESCRIPTION");
			offersUrl = bundle.getString("KEY_OFFERS_URL");
			if (bundle.getBundle("KEY_OFFER_TRIGGER") != null) {
				// MoAction.fromBundle rebuilds the action and the result is cast to TriggerAction.
				// A stored bundle describing any other action type makes the cast throw
				// ClassCastException.
				offerTrigger = (TriggerAction) MoAction.fromBundle(context, this, bundle.getBundle("KEY_OFFER_TRIGGER"));
			}
			
			cmccServiceId = bundle.getString("KEY_CMCC_SERVICEID");
			cmccUrl = bundle.getString("KEY_CMCC_URL");
			cmccShortcode = bundle.getString("KEY_CMCC_SHORTCODE");
			
			// A missing KEY_OFFER_COUNT reads as 0 and gives an empty array rather than null. With
			// a count of 2, the items come from KEY_OFFER_PREFIX0 and KEY_OFFER_PREFIX1.
			OfferItem offersTmp[] = new OfferItem[bundle.getInt("KEY_OFFER_COUNT")];
			for (int i = 0; i < offersTmp.length; i++) {
				offersTmp[i] = new OfferItem(bundle.getBundle("KEY_OFFER_PREFIX" + i));
			}
			offers = offersTmp;
			
			// Despite its key name, PRICE_COUNT holds the number of stored DCB actions, as
			// toBundle writes it, not the number of prices.
			int count = bundle.getInt("PRICE_COUNT", 0);
			Bundle cancel = bundle.getBundle("DCB_CANCEL");
			if (cancel != null) {
				cancelAction = MoAction.fromBundle(context, this, cancel);
			}
			// Reads DCB_0, DCB_1 and so on in the order toBundle polled them, so the queue keeps
			// its order. An entry that fromBundle returns as null is skipped, leaving the queue
			// shorter than count.
			for (int i = 0; i < count; i++) {
				Action action = MoAction.fromBundle(context, this, bundle.getBundle("DCB_" + i));
				if (action != null) {
					dcbActions.add(action);
				}
			}
			// Absent means 0, a non-DCB service.
			this.billingType = bundle.getInt("IS_DCB", 0);
		}
	}
	
	/**
	 * Runs its checks in a fixed order and throws at the first failure, always with code -4. For
	 * example, an empty serviceId together with an empty appId reports only the serviceId error.
	 */
	public final void validate() throws PaymentException {
		// A non-null offersUrl marks an offer service, which returns before any check runs.
		if (offersUrl != null) { // if  offersUrl is not null, this is offer service and should not be validated
			return;
		} 
		if (TextUtils.isEmpty(serviceId)) {
			throw new PaymentException(true, -4, "Service validation error: service field id is empty");
		} else if (TextUtils.isEmpty(appId)) {
			throw new PaymentException(true, -4, "Service validation error: service field appId is empty");
		} else if (TextUtils.isEmpty(localInfo) && TextUtils.isEmpty(englishInfo)) {
			throw new PaymentException(true, -4, "Service validation error: service info text should be specified");
		} else if (TextUtils.isEmpty(localLegal) && TextUtils.isEmpty(englishLegal)) {
			throw new PaymentException(true, -4, "Service validation error: service legal text should be specified");
		} else if (prices.isEmpty() && TextUtils.isEmpty(offersUrl)) {
			throw new PaymentException(true, -4, "Service validation error: service price list is empty");
		} else if (billingType == 1 && dcbActions.isEmpty()) {
			throw new PaymentException(true, -4, "Service validation error: if dcb active, service dcb actions can't be empty");
		}
	}
	

	public final boolean isEnablePendingText() {
		return enablePendingText;
	}
	/**
	 * @param enablePendingText
	 * @see ServiceConfig#enablePendingText
	 */
	public final void setEnablePendingText(boolean enablePendingText) {
		this.enablePendingText = enablePendingText;
	}
	public final String getAlternativeFlow() {
		return alternativeFlow;
	}
	public final void setAlternativeFlow(String alternativeFlow) {
		this.alternativeFlow = alternativeFlow;
	}
	public final boolean getShowHistory() {
		return showHistory;
	}
	public final void setShowHistory(boolean showHistory) {
		this.showHistory = showHistory;
	}
	public final boolean getSkipPaymentDialog() {
		return skipPaymentDialog;
	}
	public final void setSkipPaymentDialog(boolean skipPaymentDialog) {
		this.skipPaymentDialog = skipPaymentDialog;
	}
	public final String getServiceId() {
		return serviceId;
	}
	public final String getAppId() {
		return appId;
	}
	public final String getName() {
		return name;
	}
	public final boolean isVirtualCreditSales() {
		return virtualCreditSales;
	}
	public final void setVirtualCreditSales(boolean virtualCreditSales) {
		this.virtualCreditSales = virtualCreditSales;
	}
	public final void setSupportWebsite(String supportWebsite) {
		this.supportWebsite = supportWebsite;
	}
	public final void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}
	public final void setSupportPhone(String supportPhone) {
		this.supportPhone = supportPhone;
	}
	public final String getEnglishInfo() {
		return englishInfo;
	}
	public final void setEnglishInfo(String englishInfo) {
		this.englishInfo = englishInfo;
	}
	public final String getLocalInfo() {
		return localInfo;
	}
	public final void setLocalInfo(String localInfo) {
		this.localInfo = localInfo;
	}
	public final String getEnglishLegal() {
		return englishLegal;
	}
	public final void setEnglishLegal(String englishLegal) {
		this.englishLegal = englishLegal;
	}
	public final String getLocalLegal() {
		return localLegal;
	}
	public final void setLocalLegal(String localLegal) {
		this.localLegal = localLegal;
	}
	public final int getPriceCount() {
		return prices.size();
	}
	public final void addPrice(ServiceSettings price) {
		prices.add(price);
	}
	/**
	 * Casts the stored element to ServiceSettings. An index outside 0 to getPriceCount() - 1
	 * throws IndexOutOfBoundsException.
	 */
	public final ServiceSettings getPrice(int index) {
		return (ServiceSettings) prices.get(index);
	}
	/**
	 * Falls by one with each pollDcbAction call and becomes 0 after toBundle.
	 */
	public final int getDcbActionCount() {
		return dcbActions.size();
	}
	public final void addDcbAction(Action action) {
		dcbActions.add(action);
	}
	/**
	 * Removes the action it returns, so each queued action is handed out only once.
	 */
	public final Action pollDcbAction() {
		return (Action) dcbActions.poll();
	}
	public final void setBillingType(int billingType) {
		this.billingType = billingType;
	}
	public final int getBillingType() {
		return billingType;
	}
	public final String getVat() {
		return vat;
	}
	public final void setVat(String vat) {
		this.vat = vat;
	}
	
	public final void setConfirmationText(String text) {
		confirmationText = text;
	}
	
	public final String getConfirmationText() {
		return confirmationText;
	}
	
	/**
	 * Writes every key the Bundle constructor reads, except footerUrl, footerHtml and
	 * braintreeKey, which are neither written nor read. Calling it changes this object, because
	 * the action queue is emptied below.
	 */
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("SERVICEID", serviceId);
		bundle.putString("APPID", appId);
		bundle.putString("NAME", name);
		bundle.putBoolean("SHOW_HISTORY", showHistory);
		bundle.putBoolean("SKIP_PAYMENT_DIALOG", skipPaymentDialog);
		bundle.putBoolean("VIRTUAL_CREDIT_SALES", virtualCreditSales);
		bundle.putString("VAT", vat);
		bundle.putString("CREDIT_NAME", creditName);
		bundle.putLong("TIMEOUT", timeout);
		bundle.putString("SUPPORTWEBSITE", supportWebsite);
		bundle.putString("SUPPORTEMAIL", supportEmail);
		bundle.putString("SUPPORTPHONE", supportPhone);
		bundle.putString("ENGLISHINFO", englishInfo);
		bundle.putString("LOCALINFO", localInfo);
		bundle.putString("ENGLISHLEGAL", englishLegal);
		bundle.putString("LOCALLEGAL", localLegal);
		bundle.putString("ENGLISHPENDING", englishPending);
		bundle.putString("LOCALPENDING", localPending);
		bundle.putString("FOOTER", footer);
		bundle.putString("ALTERNATIVE_FLOW", alternativeFlow);
		bundle.putBoolean("ENABLE_PENDING_TEXT", enablePendingText);
		bundle.putString("KEY_CONFIRMATION_TEXT", confirmationText);
		bundle.putString("KEY_CONFIRMATION_HTML", confirmationHtml);
		bundle.putSerializable("PRICES", prices);
		bundle.putString("KEY_CMCC_SERVICEID", cmccServiceId);
		bundle.putString("KEY_CMCC_URL", cmccUrl);
		bundle.putString("KEY_CMCC_SHORTCODE", cmccShortcode);
		
		bundle.putString("KEY_OFFERS_ERROR", offersError);
		bundle.putString("KEY_OFFERS_DESCRIPTION", offersDescription);
		bundle.putString("KEY_OFFERS_URL", offersUrl);
		
		// Skipping a null cancel action leaves DCB_CANCEL absent, which the constructor reads back
		// as null.
		if (cancelAction != null) {
			bundle.putBundle("DCB_CANCEL", cancelAction.toBundle());
		}
		// The offer count, trigger and items are written only when offers is non-null. When offers
		// is null, reading the bundle back yields an empty array and no trigger.
		if (offers != null) {
			bundle.putInt("KEY_OFFER_COUNT", offers.length);
			if (offerTrigger != null) {
				bundle.putBundle("KEY_OFFER_TRIGGER", offerTrigger.toBundle());	
			}
			for (int i = 0; i < offers.length; i++) {
				bundle.putBundle("KEY_OFFER_PREFIX" + i, offers[i].toBundle());
			}
		}
		bundle.putInt("IS_DCB", billingType);
		// The count is taken before the queue is drained, so it matches the number of DCB_i
		// entries. For example, three queued actions give PRICE_COUNT 3 and keys DCB_0 to DCB_2.
		bundle.putInt("PRICE_COUNT", dcbActions.size());		

		// the actions are drained from the queue while persisting
		int count = 0;
		// Each poll takes the head, so DCB_0 holds the action that pollDcbAction would have
		// returned first.
		while (dcbActions.size() > 0) {
			bundle.putBundle("DCB_" + count, pollDcbAction().toBundle());
			count++;
		}
		return bundle;
	}
	@Override
	public String toString() {
		return null;
	}
	public final String getOffersUrl() {
		return offersUrl;
	}
	public final void setOffersUrl(String offersUrl) {
		this.offersUrl = offersUrl;
	}
	/**
	 * After this call validate fails at the price check, unless offersUrl is set.
	 */
	public final void clearPrices() {
		prices.clear();
	}
	
	/**
	 * The given array itself is kept, and toBundle later writes whatever it then contains.
	 */
	public final void setOffers(OfferItem[] offers) {
		this.offers = offers;
	}
	public final OfferItem[] getOffers() {
		return this.offers;
	}
	/**
	 * Saved by toBundle only when offers is also non-null.
	 */
	public final void setOfferTrigger(TriggerAction offerTrigger) {
		this.offerTrigger = offerTrigger;
	}
	public final TriggerAction getOfferTrigger() {
		return offerTrigger;
	}
	public final void setOffersDescription(String offersDescription) {
		this.offersDescription = offersDescription;
	}
	public final String getOffersDescription() {
		return this.offersDescription;
	}
	public final void setOffersError(String offersError) {
		this.offersError = offersError;
	}
	public final String getOffersError() {
		return this.offersError;
	}
	public final void setCreditName(String creditName) {
		this.creditName = creditName;
	}
	
	public final String getCreditName() {
		return this.creditName;
	}
	public final void setCmccServiceId(String cmccServiceId) {
		this.cmccServiceId = cmccServiceId;
	}

	public final String getCmccServiceId() {
		return cmccServiceId;
	}

	public final String getCmccUrl() {
		return cmccUrl;
	}
	
	public final void setCmccUrl(String cmccUrl) {
		this.cmccUrl = cmccUrl;
	}

	public final void setCmccShortcode(String cmccShortcode) {
		this.cmccShortcode = cmccShortcode;
	}
	
	public final void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public final long getTimeout() {
		return this.timeout;
	}
	
	public final void setEnglishPending(String englishPending) {
		this.englishPending = englishPending;
	}
	
	public final String getEnglishPending() {
		return this.englishPending;
	}
	
	public final void setLocalPending(String localPending) {
		this.localPending = localPending;
	}
	
	public final String getLocalPending() {
		return this.localPending;
	}
	
	/**
	 * Read by the cancel runnable when a cancelled confirm step is rolled back. Setting it to null
	 * means no DCB_CANCEL bundle is written.
	 */
	public final void setCancelAction(Action action) {
		this.cancelAction = action;
	}
	
	public final Action getCancelAction() {
		return this.cancelAction;
	}
	
	public final void setConfirmationHtml(String html) {
		this.confirmationHtml = html;
	}
	
	public final String getConfirmationHtml() {
		return confirmationHtml;
	}

	public final void setFooter(String text) {
		this.footer = text;
	}
	public final String getFooter() {
		return this.footer;
	}
	/**
	 * The footer link of the card dialogs and the page it opens; no parser sets them yet.
	 */
	public final String getFooterUrl() {
		return this.footerUrl;
	}
	public final String getFooterHtml() {
		return this.footerHtml;
	}

	/**
	 * The card processor's encryption key; no service XML the parsers read carries one yet, so it
	 * stays null.
	 */
	public final String getBraintreeKey() {
		return this.braintreeKey;
	}
}
