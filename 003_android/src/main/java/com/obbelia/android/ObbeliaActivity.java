/*
 * Runs a payment flow as a translucent activity made of numbered dialogs, and hands the outcome
 * back through setResult and a status broadcast. onCreate reads the product extras, restores saved
 * or retained state, binds ObbeliaService, and shows loading dialog 0 when no service config is
 * known. The ServiceLoader then reports through onLoaded or onError, which pick the next dialog:
 * payment 1, processing 2, offers 12 or widget 13. Card-billing steps come back through
 * onPaymentError, onActionReady and onPaymentStatus, with sessionId filtering stale replies.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelia.android.lib.model.FieldsAction;
import com.obbelia.android.lib.model.LoadListener;
import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.MessageBuilder;
import com.obbelia.android.lib.model.OfferAdapter;
import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.PendingPayments;
import com.obbelia.android.lib.model.ServiceConfig;
import com.obbelia.android.lib.model.ServiceLoader;
import com.obbelia.android.lib.model.ServiceSettings;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing activity that shows the payment dialogs and reports the billing result to the caller.
 */
public class ObbeliaActivity extends Activity implements ListCallback, LoadListener {

    /**
     * Intent extras read in onCreate and createPaymentDialog. EXTRA_SERVICE_ID and
     * EXTRA_APP_SECRET also serve as keys in the saved-instance bundle. EXTRA_ICON_RESOURCE_ID is
     * an int, where -1 means no custom icon.
     */
    public static final String EXTRA_SERVICE_ID = "com.obbelia.android.extra.SERVICE_ID";
    public static final String EXTRA_APP_SECRET = "com.obbelia.android.extra.APP_SECRET";
    public static final String EXTRA_DISPLAY_STRING = "com.obbelia.android.extra.DISPLAY_STRING";
    public static final String EXTRA_PRODUCT_NAME = "com.obbelia.android.extra.PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_TYPE = "com.obbelia.android.extra.PRODUCT_TYPE";
    public static final String EXTRA_SKU = "com.obbelia.android.extra.PRODUCT_ID";
    public static final String EXTRA_CREDITS_MULT = "com.obbelia.android.extra.CREDITS_MULT";
    public static final String EXTRA_ICON_RESOURCE_ID = "com.obbelia.android.extra.LOGO_RESOURCE_ID";
    public static final String EXTRA_RESOURCE_PATH = "com.obbelia.android.extra.RESOURCE_PATH";
    public static final String EXTRA_PRICE_AMOUNT = "com.obbelia.android.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "com.obbelia.android.extra.PRICE_CURRENCY";
    public static final String EXTRA_UI_FINISH_KEY = "com.obbelia.android.extra.UI_FINISH_KEY";

    /**
     * Keys of the result Intent. The completion methods below put RESULT_BILLINGSTATUS and
     * RESULT_PRODUCT_NAME, and all of them except completeWithFailure also put RESULT_SERVICE_ID.
     */
    public static final String RESULT_MESSAGEID = "com.obbelia.android.result.MESSAGEID";
    public static final String RESULT_BILLINGSTATUS = "com.obbelia.android.result.BILLINGSTATUS";
    public static final String RESULT_PRODUCT_NAME = "com.obbelia.android.result.PRODUCT_NAME";
    public static final String RESULT_SKU = "com.obbelia.android.result.SKU";
    public static final String RESULT_PAYMENT_CODE = "com.obbelia.android.result.PAYMENT_CODE";
    public static final String RESULT_USER_ID = "com.obbelia.android.result.USER_ID";
    public static final String RESULT_SERVICE_ID = "com.obbelia.android.result.SERVICE_ID";
    public static final String RESULT_CREDIT_NAME = "com.obbelia.android.result.CREDIT_NAME";
    public static final String RESULT_CREDIT_AMOUNT = "com.obbelia.android.result.CREDIT_AMOUNT";
    public static final String RESULT_PRICE_CURRENCY = "com.obbelia.android.result.PRICE_CURRENCY";
    public static final String RESULT_PRICE_AMOUNT= "com.obbelia.android.result.PRICE_AMOUNT";

    /**
     * The card-state list of the card dialogs (dialog 11); the other ids up to 15 are taken.
     */
    private final static int DIALOG_CARD_STATE = 16;

    /**
     * Shared by all instances of the activity. Each onCreate takes the next value as its
     * sessionId, so a first instance gets 1 and a second gets 2, unless a retained instance
     * replaces the value.
     */
    private static int sessionCounter = 1;

    // creditPriceIndex previously selected by user is kept here in order to display the correct data after rotation or Activity death
    int creditPriceIndex = 0;
    /**
     * serviceId and appSecret come from the intent, from the saved bundle only when a retained
     * instance also exists, or from packaged properties through initServiceInfo when either one is
     * empty.
     */
    String appSecret;
    String serviceId;
    
    // for service fetching
    ServiceLoader serviceFetcher;
    /**
     * Current service config. It stays null until it is restored from the saved bundle, delivered
     * by onLoaded or replaced by a Widget-built config in onError. Most dialog builders
     * dereference it without a check, so they may only run once it is set.
     */
    ServiceConfig service;

    /**
     * Bound ObbeliaService, if any. While it is null, acceptPayment skips all work and
     * confirmPayment falls back to cancelPayment. releaseResources clears it after stopping the
     * service.
     */
    ObbeliaService obbeliaService;
    /**
     * True while a service fetch runs. onError and onLoaded clear it. It is kept across recreation
     * in the saved bundle, but onCreate forces it to false when no retained instance exists,
     * because serviceFetcher only comes back through a retained instance.
     */
    volatile boolean fetching = false;
    /**
     * Error code of the last failed fetch, or -1 for a plain IOException. It is handed to
     * Widget.createDialog for dialog 13, and onLoaded resets it to 0.
     */
    private int fetchingErrorCode = 0;

    private DialogFactory dialogFactory;
    /**
     * The offers dialog (id 12), set when it is built or prepared so that onPriceList can fill it
     * in place instead of showing it again.
     */
    private Dialog currentDialog = null;
    /**
     * Card-billing dialog model behind dialog 11. It is rebuilt from the saved bundle in onCreate
     * or replaced by onPaymentError, and it carries params such as __state__ and __success__.
     */
    DialogWrapper dcbDialog;
    private Handler handler;
    
    String productName;
    int productType;
    private String sku;
    private double creditsMultiplier;
    private String displayString;
    /**
     * Payment message of this session, built by acceptPayment or recordFreeProduct and carried
     * across recreation in the retained instance. It stays null when the flow ends before either
     * of them runs.
     */
    Message message = null;
    private ServiceConnection serviceConnection = new ServiceConnectionListener(this);
    private View.OnClickListener paymentClickListener = new ActivityConfirmClickListener(this);
    private View.OnClickListener cartClickListener = new PaymentDialogClickListener(this);
    boolean messageRecorded = false;
    /**
     * Shared by every dialog built in onCreateDialog and by onKeyDown, so keys are filtered the
     * same way whether a dialog or the activity itself has focus.
     */
    final static DialogInterface.OnKeyListener dialogKeyListener = new SearchKeyBlocker();
    /**
     * Holds the processing2 and processing3 texts loaded in onCreate. onLoaded replaces the array
     * with an empty one for billing type 4.
     */
    String[] processingMessages;

    private String priceAmount;
    private String priceCurrency;
    /**
     * When set, finish writes true under this key in the shared preferences, and confirmPayment
     * then leaves messageRecorded false.
     */
    private String uiFinishKey;
    /**
     * Compared in onActionReady with the session id that a card-billing reply carries. It starts
     * from sessionCounter, is restored from a retained instance, and acceptPayment sets it to 0.
     */
    int sessionId;

    /**
     * Must be called after onCreate, because dialogFactory is only created there.
     */
    public final void enableReverseButtonOrder() {
        dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", "true");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	@Override
    public void onCreate(Bundle bundle) {
		// The theme and the translucent black window background (alpha 0xC1) are set before
		// super.onCreate, so only the dialogs stand out over the app underneath.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xC1000000));
        super.onCreate(bundle);

        // Take a fresh session number; a retained instance may overwrite it further down.
        sessionId = sessionCounter++;
        Tracker.startSession();
        Tracker.endSession();
        
        // Tracking, translations and the saved resource path are loaded before the first
        // ResourceLoader.getString call just below.
        Tracker.startTracking(this);
        ResourceManager.restoreResourcePath(this);
        ResourceManager.loadTranslations(this);
        ResourceLoader.loadResourcePath(this);
        ResourceLoader.loadSavedVersion(this);
        DeviceUtils.startServiceStateListener(this);
        processingMessages = new String[] { ResourceLoader.getString(this, "processing2"), ResourceLoader.getString(this, "processing3") };
        dialogFactory = new DialogFactory(this);
		// Any failure while reading extras or restoring state is logged, and the flow then ends
		// through onPayment, which accepts a null message.
		try {
			handler = new Handler();
			displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
	        productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
	        productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
	        sku = getIntent().getStringExtra(EXTRA_SKU);
			// Defaults to 1, the value onLoaded treats as no scaling.
			creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1);
	        priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
	        priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
	        uiFinishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);
	        
	        // Saved state exists after recreation. The service config, the selected price index
	        // and the card dialog are restored from it.
	        if (bundle != null) {
	            fetching = bundle.getBoolean("com.obbelia.android.key.FETCHING");
				fetchingErrorCode = bundle.getInt("com.obbelia.android.key.FETCHING_ERROR_CODE", 0);
				// These two are overwritten from the intent further down whenever no retained
				// instance exists, for example after the process was killed.
				serviceId = bundle.getString(EXTRA_SERVICE_ID);
				appSecret = bundle.getString(EXTRA_APP_SECRET);
	            Bundle serviceBundle = bundle.getBundle("com.obbelia.android.bundle.SERVICE");
	            if (serviceBundle != null) {
	                service = new ServiceConfig(this, serviceBundle);
	            }
	            creditPriceIndex = bundle.getInt("com.obbelia.android.key.CREDIT_PRICE_INDEX");
	            
	            Bundle dcbBundle = bundle.getBundle("com.obbelia.android.bundle.DCB_DIALOG");
	            if (dcbBundle != null) {
	                dcbDialog = new DialogWrapper(dcbBundle);
	            }
	            // A card dialog saved with type CCB is rebuilt as a CcbActionDialogBuilder,
	            // replacing the plain wrapper made just above. It receives the service restored
	            // earlier, which may still be null.
	            if (dcbBundle != null && "CCB".equals(dcbBundle.getString("com.obbelia.android.key.ATYPE"))) {
	                dcbDialog = new CcbActionDialogBuilder(this, service, dcbBundle);
	            }
	        }
	        
	        Statistics.addParam("product name", productName);
			Statistics.addParam("product type", Integer.toString(productType));
			Statistics.addParam("sku", sku);
			Statistics.addParam("multiplier", Double.toString(creditsMultiplier));
			Statistics.addParam("price amount", priceAmount);
			Statistics.addParam("price currency", priceCurrency);
			Statistics.addParam("display string", displayString);

	        // The binding is released again in onDestroy through the same serviceConnection.
	        bindService(new Intent(this, ObbeliaService.class), serviceConnection, BIND_AUTO_CREATE);
			// A CallbackParams from onRetainNonConfigurationInstance marks a configuration change.
			// The running fetcher, the message and the session id then carry over instead of
			// starting fresh.
			Object lastInstanceObj = getLastNonConfigurationInstance();
			if (lastInstanceObj == null || !(lastInstanceObj instanceof CallbackParams)) {
				fetching = false;
				serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
				appSecret = getIntent().getStringExtra(EXTRA_APP_SECRET);
	        } else {
				CallbackParams lastInstance = (CallbackParams) lastInstanceObj;
				new StringBuilder("serviceFetcher null? ").append(lastInstance.service == null).toString();
				new StringBuilder("message null? ").append(lastInstance.payment == null).toString();
	
				if (lastInstance.service != null) {
					serviceFetcher = lastInstance.service;
					// The fetcher was still listening to the destroyed instance. Pointing it here
					// makes onLoaded or onError reach this one.
					serviceFetcher.setListener(this);
				}
	
				message = lastInstance.payment;
				sessionId = lastInstance.sessionId;
	
				if (lastInstance.offers != null && lastInstance.offers.length != 0) {
					// Retained offers are put back on the service, so the offers dialog can show
					// them without fetching again.
					service.setOffers(lastInstance.offers);
				}
			}
		} catch (Exception e) {
			Logger.logException(e);
			onPayment(message);
		}

        // A throwaway WebView is created to read the device user agent. The value is stored
        // statically for requests made by HttpTaskBase and HttpPoller.
        String userAgent = new WebView(this).getSettings().getUserAgentString();
        HttpTaskBase.userAgent = userAgent;
        HttpPoller.userAgent = userAgent;
        
        // Without a restored config, loading dialog 0 is shown; cancelling it goes to
        // FetchCancelListener.
        if (service == null) {
            showDialog(0);
        }
    }

    /**
     * Creates a fresh ServiceLoader bound to this sku and activity, then makes sure serviceId and
     * appSecret are set. If either one is empty, both are replaced from the packaged
     * ServiceProperties. It returns false when those properties are missing as well.
     */
    protected final boolean initServiceInfo() {
        serviceFetcher = new ServiceLoader();
        serviceFetcher.setSku(sku);
        serviceFetcher.setListener(this);

        // Use serviceId and appSecret from intent extras, use default from packaged res if they are missing
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            ServiceProperties properties = ServiceProperties.loadServiceProperties();
            if (properties == null) {
				Logger.error("No valid serviceId/appsecret found in bundled res or intent extras");
                return false;
            } else {
                serviceId = properties.serviceId;
                appSecret = properties.appSecret;
            }
        }

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go through the same listener the dialogs use, with a null dialog. A consumed key
        // stops here.
        if (dialogKeyListener.onKey(null, keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
		try {
			// Resources are released only when the activity is really ending, not on a
			// configuration change, so a retained fetcher and the service survive rotation.
			if (isFinishing()) {
				releaseResources();
				Tracker.stopTracking(this);
			}

			// Save payments for later
			PendingPayments pendingPayments = new PendingPayments(this);
			pendingPayments.savePayments();

			if (pendingPayments.getPendingCount() > 0) {
				StatusUpdateService.scheduleCheck(this);
			}

			unbindService(serviceConnection);

			// The fetcher is detached so it cannot call back into this destroyed instance. The
			// next instance's onCreate attaches a retained one again.
			if (serviceFetcher != null) {
				serviceFetcher.setListener(null);
				if (fetching) {
					removeDialog(2);
				}
			}
		} catch (Exception e) {
			// Teardown errors are only logged, so super.onDestroy still runs.
			Logger.logException(e);
		}
        super.onDestroy();
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
		// Hands the fetcher, the message, the offers and sessionId to the next instance, which
		// reads them back in onCreate through getLastNonConfigurationInstance.
		CallbackParams retained = new CallbackParams(serviceFetcher, message, service != null ? service.getOffers() : null);
		retained.sessionId = sessionId;
		return retained;
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Maps each dialog id to its builder. Ids 9 and 10 and unknown ids fall through to super,
        // and every built dialog gets dialogKeyListener. Android caches a dialog per id until
        // removeDialog, which is why callers remove an id before showing it anew.
        Dialog dialog = null;
        if (id == 0) {
            // loading
            dialog = createLoadingDialog(this);
        } else if (id == 1) {
            // payment
            dialog = createPaymentDialog(this);
        } else if (id == 2) {
            // processing
            dialog = createChargingDialog(this);
        } else if (id == 3) {
            // service info
            dialog = createWebDialog(this);
        } else if (id == 4) {
            // Legal-text dialog. The value 3 is passed on to ShowDialogOnCancel.
            dialog = createPriceDialog(3);
        } else if (id == 5) {
            // price selection
            dialog = createPriceList(this);
        } else if (id == 6) {
            // confirmation
            dialog = createTermsDialog(this);
        } else if (id == 7) {
            // payment pending
            String pendingText = null;
            // Pending text falls back from the local text to the English text to the packaged string; a null
            // service goes straight to the packaged string.
            if (service != null && TextUtils.isEmpty(pendingText = service.getLocalPending())) {
                pendingText = service.getEnglishPending();
            }
            if (TextUtils.isEmpty(pendingText)) {
                pendingText = ResourceLoader.getString(this, "payment_pending");
            }
            dialog = createPaymentPendingDialog(pendingText);
        } else if (id == 8) {
            // payment failed
            dialog = createPaymentPendingDialog(ResourceLoader.getString(this, "payment_failed"));
        } else if (id == 12) {
            // offers
            dialog = getJarOffers(this);
        } else if (id == 11) {
            // carrier billing
            dialog = dcbDialog != null ? dcbDialog.createDialog(this, dialogFactory) : null;
        } else if (id == 13) {
			// The widget dialog gets the last fetch error code: 0 after a successful load, or the
			// PaymentException code set by onError.
			dialog = Widget.createDialog(this, message, appSecret, sku, getIntent().getStringExtra(EXTRA_DISPLAY_STRING), creditsMultiplier, fetchingErrorCode);
		} else if (id == 14) {
			// purchase history
			dialog = createHistoryDialog(this);
		} else if (id == 15) {
			// carrier billing receipt
			dialog = createReceiptDialog(this);
		} else if (id == DIALOG_CARD_STATE) {
			dialog = createCardStateDialog();
		}

        if (dialog != null) {
            dialog.setOnKeyListener(dialogKeyListener);
            return dialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before every showing, so the price text follows creditPriceIndex
        // after a price change or rotation.
        if (id == 1) {
            // Ids 8 and 7 must match the ids set on the payment dialog's views.
            TextView payLabel = (TextView) dialog.findViewById(8);
			ServiceSettings priceToChargeFor = service.getPrice(creditPriceIndex);
            // When the price has no currency text, the product id and product name are joined
            // instead. With id 0.00 and name EUR, as recordFreeProduct sets them, the label reads
            // 0.00 EUR.
            String currency = TextUtils.isEmpty(priceToChargeFor.getCurrency()) ? priceToChargeFor.getProductId() + " " + priceToChargeFor.getProductName() : priceToChargeFor.getCurrency();
            // Whether tax is included is read from price 0 whatever price is selected. When tax is
            // not included, the pay_vat text also gets service.getVat().
            String payText = service.getPrice(0).isTaxIncluded() ? String.format(ResourceLoader.getString(this, "pay"), currency) : String.format(ResourceLoader.getString(this, "pay_vat"), currency, service.getVat());
            payLabel.setText(payText);
            Button creditsName = (Button) dialog.findViewById(7);
            // The credits button is made visible when virtual credits are sold, and it is never
            // hidden again here.
            if (service.isVirtualCreditSales()) {
                creditsName.setVisibility(View.VISIBLE);
                creditsName.setText(service.getPrice(creditPriceIndex).getFormattedTemplate());
            }
        } else if (id == 12) {
            // Fills the offers dialog with the offers already known, which may be null before
            // onPriceList delivers them.
            populateOffers(service.getOffers(), dialog);
            currentDialog = dialog;
        } else if (id == 11) {
            if (dcbDialog != null) {
                dcbDialog.prepareDialog(this, dialog, dialogFactory);
                dcbDialog.addListener(new TermsParamsConfirmListener(this));
                dcbDialog.addListener(new DialogCancelListener(this));
                dcbDialog.addListener(new ActivityActionListener(this));

                // Apply changes to the main TextView if required
                if (service != null && service.getBillingType() == 4 && message != null && displayString != null) {
                    View descView = dialog.findViewById(2);
                    if (descView != null && descView instanceof TextView) {
                        ((TextView) descView).setText(displayString);
                        descView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (id == 13) {
			Widget.attachHandlers(dialog, message, this, service);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Builds the offers dialog: a vertical layout holding the offers ListView (id 44) and a
     * weighted frame with a spinner row (id 41). populateOffers finds both by these ids, fills the
     * OfferAdapter and hides the spinner row once offers arrive.
     */
    private Dialog getJarOffers(final ObbeliaActivity activity) {
		int paddings = ResourceLoader.dpToPx(this, 10.0f);
        LinearLayout ll = new LinearLayout(activity);
        ll.setId(40);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ll.setOrientation(LinearLayout.VERTICAL);
        String creditName = activity.service.getCreditName();

        ListView lv = new ListView(activity);
        lv.setId(44);
        String title = String.format(ResourceLoader.getString(activity, "getjar_title"), creditName);
        // A non-empty offers description from the service replaces the formatted default title.
        if (TextUtils.isEmpty(activity.service.getOffersDescription()) == false) {
            title = activity.service.getOffersDescription();
        }
        lv.setAdapter(new OfferAdapter(activity, creditName, title));

        LinearLayout tll = new LinearLayout(activity);
        tll.setOrientation(LinearLayout.HORIZONTAL);
        tll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        tll.setGravity(Gravity.CENTER);
        tll.setId(41);

        FrameLayout fl = new FrameLayout(activity);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView tv = new TextView(activity);
        tv.setText("Loading... ");
        tv.setTextSize(18);
        tv.setPadding(paddings, paddings, paddings, paddings);

        tll.addView(progressBar);
        tll.addView(tv);

        ll.addView(lv);
        fl.addView(tll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Weight 1 lets the spinner frame take whatever height the list leaves.
        ll.addView(fl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        ll.setMinimumHeight(1000);

        View.OnClickListener listener = new OffersDeclineClickListener(activity);
        // Only the middle button slot is labelled, with cancel, and OffersDeclineClickListener
        // handles it.
        String[] buttons = new String[]{ null, ResourceLoader.getString(activity, "cancel"), null };
        Dialog dialog = dialogFactory.createButtonsDialog(null, buttons, ll, listener);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new OffersCancelListener(activity));

        activity.currentDialog = dialog;
        return dialog;
    }

	/**
	 * Lists card states with an extra first row from cc_card_state_na, so row i+1 holds states[i];
	 * all subtitles are null. The row whose state code matches the card dialog's __state__ param,
	 * ignoring case, is checked. If the second state matches, checkedIndex is 2. An empty
	 * __state__ checks row 0. No match, or no dcbDialog, leaves -1, so no row is checked.
	 */
	private Dialog createCardStateDialog() {
        final CardState[] states = CardState.getAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String stateId = dcbDialog != null ? dcbDialog.getParam("__state__") : null;
        int checkedIndex = -1;

        String[] titles = new String[states.length+1];
        String[] subtitles = new String[states.length+1];

        titles[0] = ResourceManager.getString(this, "cc_card_state_na");
        int i = 0;
        for (CardState state : states) {
            // value must be equal to state id at index+1
            titles[i+1] = state.getName();
            // Only the first matching state is checked, because checkedIndex stops changing once
            // set.
            if (checkedIndex == -1 && stateId != null && stateId.equalsIgnoreCase(state.code)) {
                checkedIndex = i + 1;
            }
            i++;
        }

        // special case for empty string
        if (checkedIndex == -1 && stateId != null && stateId.equals("")) {
            checkedIndex = 0;
        }

		builder.setSingleChoiceItems(new TextPairAdapter(this, titles, subtitles), checkedIndex, new StateDialogClickListener(this)).
				setOnCancelListener(new RemoveDialogOnCancel(this));

		Dialog createdDialog = builder.create();
		// The no-title feature has to be requested after create() but before the dialog is first
		// shown.
		createdDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return createdDialog;
	}

    private Dialog createLoadingDialog(final ObbeliaActivity activity) {
        Dialog dialog = dialogFactory.createProgressDialog(ResourceLoader.getString(activity, "loading"));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new FetchCancelListener(activity));
        return dialog;
    }

    /**
     * Message dialog used for both the pending and the failed result. OK closes it through
     * CloseButtonListener, and cancelling finishes the activity.
     */
    private Dialog createPaymentPendingDialog(String message) {
        View.OnClickListener okListener = new CloseButtonListener(this);
        Dialog dialog = dialogFactory.createMessageDialog(message, okListener);
        dialog.setOnCancelListener(new FinishOnCancelListener(this));
        return dialog;
    }

    private Dialog createWebDialog(final ObbeliaActivity activity) {
        View.OnClickListener okListener = new ButtonClickListener(activity);
        String[] buttons = new String[] { 
                ResourceLoader.getString(activity, "accept_and_buy"), 
                ResourceLoader.getString(activity, "terms_and_conditions"), 
                null };
        // English info wins when it exists and either there is no local info or the device
        // language is en. With language de and both texts present, the local text is kept.
        String lang = activity.getResources().getConfiguration().locale.getLanguage();
        String info = activity.service.getLocalInfo();
        if (activity.service.getEnglishInfo() != null &&
                (info == null || "en".equals(lang))) {
            info = activity.service.getEnglishInfo(); 
        }
        Dialog dialog = dialogFactory.createWebDialog(info, buttons, okListener);
        dialog.setOnCancelListener(new DialogOneCancelListener(activity));
        return dialog;
    }

    private Dialog createTermsDialog(final ObbeliaActivity activity) {
        String[] buttons = new String[]{
                ResourceLoader.getString(activity, "ok"),
                null,
                ResourceLoader.getString(activity, "no") };
        // Empty confirmation HTML falls back to the plain confirmation text. When both are null,
        // the WebView stays blank.
        String confirmHtml = activity.service.getConfirmationHtml();
        if (TextUtils.isEmpty(confirmHtml)) {
            confirmHtml = activity.service.getConfirmationText();
        }

        WebView webView = new WebView(this);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (confirmHtml != null) {
            // The WebView background is transparent, so the text is wrapped in a font tag using
            // the theme's primary dark text colour. A colour with channels 255, 255 and 255 yields
            // rgb(255,255,255).
            int color = getResources().getColor(android.R.color.primary_text_dark);
            String rgb = "rgb(" + Color.red(color) + "," +
                    Color.green(color) + "," + Color.blue(color) + ")";
            String wrappedHtml = "<font color=\"" + rgb + "\">" + confirmHtml + "</font>";
            webView.loadDataWithBaseURL("", wrappedHtml, "text/html", "UTF-8", "");
        }
        webView.setWebViewClient(new TermsWebViewClient(this));
        FrameLayout view = new FrameLayout(this);
		int widthInPixels = ResourceLoader.dpToPx(this, 260.0f);
        webView.setMinimumWidth(widthInPixels);
        view.addView(webView);
        // ok and no fill the first and third button slots, and both go to paymentClickListener.
        Dialog dialog = dialogFactory.createButtonsDialog(null, buttons, view, paymentClickListener);
        dialog.setOnCancelListener(new PaymentCancelListener(this));
        return dialog;
    }

    private Dialog createHistoryDialog(final ObbeliaActivity activity) {
        // Saves the current message before querying, so it appears among the pending messages;
        // activity.message must therefore be non-null. The database is opened and closed around
        // both steps.
        DatabaseManager dbm = DatabaseManager.getInstance(getApplicationContext());
        SQLiteDatabase db = dbm.openDatabase();
        new StringBuilder("Message status: ").append(activity.message.getBillingStatus()).toString();
        activity.message.save(db);
        List history = Message.findPending(db);
        dbm.closeDatabase();
        View.OnClickListener okListener = new HistoryOkClickListener(activity);
        View view;
        if (history.size() > 0) {
            ListView historyList = new ListView(activity);
            historyList.setAdapter(new HistoryAdapter(activity, history));
            view = historyList;
        } else {
            TextView emptyText = activity.dialogFactory.createTextView();
            emptyText.setText(ResourceLoader.getString(activity, "history_is_empty"));
            view = emptyText;
        }
        Dialog dialog = activity.dialogFactory.createButtonsDialog(ResourceLoader.getString(activity, "purchase_history"),
                new String[]{ "ok", null, null }, view, okListener);
        dialog.setOnCancelListener(new HistoryCancelListener(activity));
        return dialog;
    }

    private Dialog createReceiptDialog(final ObbeliaActivity activity) {
        View.OnClickListener okListener = new DismissFinishClickListener(activity);
        String[] buttons = new String[]{ ResourceLoader.getString(activity, "ok"), null, null };
        RelativeLayout layout = new RelativeLayout(activity);
        // The receipt text is the verizon_success resource filled with three values: the display
        // string, the price label built as in onPrepareDialog, and the message request id, or NULL
        // when there is no message.
        ServiceSettings selected = activity.service.getPrice(activity.creditPriceIndex);
        String currency = TextUtils.isEmpty(selected.getCurrency()) ? selected.getProductId() + " " + selected.getProductName() : selected.getCurrency();
        String text = ResourceLoader.getString(activity, "verizon_success", activity.displayString, currency,
                activity.message == null ? "NULL" : activity.message.getRequestId());
        TextView textView = new TextView(activity);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setText(Html.fromHtml(text));
        textView.setLayoutParams(textParams);
        textView.setId(301);
        Button historyButton = new Button(activity);
        historyButton.setText(Html.fromHtml("<u><font color=\"#91F44B\">"
                + ResourceLoader.getString(activity, "see_purchase_history") + "</font></u>"));
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // BELOW 301 places the history link under the text view that was given id 301.
        buttonParams.addRule(RelativeLayout.BELOW, 301);
        historyButton.setLayoutParams(buttonParams);
        // Background and padding are removed so the button reads as an underlined link.
        historyButton.setBackgroundDrawable(null);
        historyButton.setPadding(0, 0, 0, 0);
        // The link goes to DismissShowClickListener, while OK dismisses the dialog and finishes.
        historyButton.setOnClickListener(new DismissShowClickListener(activity));
        layout.addView(textView);
        layout.addView(historyButton);
        Dialog dialog = activity.dialogFactory.createButtonsDialog(null, buttons, layout, okListener);
        dialog.setOnCancelListener(new FinishActivityOnCancel(activity));
        return dialog;
    }

    /**
     * Runs TextCycler on the main-thread handler after 5000 ms. The handler is created in
     * onCreate, so this cannot be used earlier.
     */
    private void dismissDialogLater(final Dialog dialog, final int id) {
        handler.postDelayed(new TextCycler(this, dialog, id), 5000);
    }

    /**
     * Returns a new map on every call, so callers can add their own keys without affecting other
     * events.
     */
    final Map createAnalyticsParams() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.put("service id", serviceId);
        result.put("credits multiplier", Double.toString(creditsMultiplier));
        result.put("sku", sku);
        return result;
    }

    private Dialog createPaymentDialog(final ObbeliaActivity activity) {
        // Footer and alternative-flow texts are set on the factory before createPaymentDialog
        // builds the view that uses them.
        dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", activity.service.getFooter());
        activity.dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", activity.service.getAlternativeFlow());
        Drawable icon;
		// An icon resource from the intent replaces the packaged cart drawable; -1 means none was
		// given.
		int resourceId = activity.getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        if (resourceId != -1) {
            icon = activity.getResources().getDrawable(resourceId);
			Statistics.addParam("custom image", "true");
		} else {
            icon = ResourceLoader.getDrawable(activity, "cart");
            Statistics.addParam("custom image", "false");
        }
        
        Dialog dialog = activity.dialogFactory.createPaymentDialog(activity.getIntent().getStringExtra(EXTRA_DISPLAY_STRING), icon, activity.cartClickListener);
        dialog.setOnCancelListener(new PaymentCancelHandler(activity));
        return dialog;
    }

    /**
     * The processing dialog starts a 5 s TextCycler with id 0 straight away. Cancelling it goes to
     * PurchaseCancelListener.
     */
    private Dialog createChargingDialog(final ObbeliaActivity activity) {
        Dialog dialog = dialogFactory.createProgressDialog(ResourceLoader.getString(activity, "processing1"));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new PurchaseCancelListener(activity));
        activity.dismissDialogLater(dialog, 0);
        return dialog;
    }

    private Dialog createPriceList(final ObbeliaActivity activity) {
		String[] titles = new String[service.getPriceCount()];
        String[] subTitles = new String[titles.length];
        for (int i = 0; i < subTitles.length; i++) {
            ServiceSettings settings = activity.service.getPrice(i);
            titles[i] = settings.getFormattedTemplate();
            subTitles[i] = settings.getShortCode();
        }

        // The pre-checked row is the second-to-last price: 4 prices give index 2, and 1 or 0
        // prices give 0. onLoaded uses the same rule for creditPriceIndex when virtual credits are
        // sold.
        int defaultIndex = Math.max(0, activity.service.getPriceCount() - 2);
        TextPairAdapter adapter = new TextPairAdapter(activity, titles, subTitles);

        Dialog dialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(adapter,
                        defaultIndex,
                        new PriceChangeListener(activity))
                        .setOnCancelListener(new DialogOneCancelHandler(activity))
                        .create();
        // FEATURE_NO_TITLE must be requested before the dialog is first shown.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Shows the legal text. selectedPrice -1 drops the accept_and_buy button, and the value is
     * passed to ShowDialogOnCancel. English legal text is chosen by the same rule as in
     * createWebDialog.
     */
    private Dialog createPriceDialog(int selectedPrice) {
        View.OnClickListener acceptListener = new DialogClickListener(this);
        String[] buttons = new String[]{ ResourceLoader.getString(this, "accept_and_buy"), null, null };
        if (selectedPrice == -1) {
            buttons = new String[]{ null, null, null };
        }
        String lang = getResources().getConfiguration().locale.getLanguage();
        String terms = service.getLocalLegal();
        if (service.getEnglishLegal() != null && (terms == null || "en".equals(lang))) {
            terms = service.getEnglishLegal();
        }
        Dialog dialog = dialogFactory.createWebDialog(terms, buttons, acceptListener);
        dialog.setOnCancelListener(new ShowDialogOnCancel(this, selectedPrice));
        return dialog;
    }

	/**
	 * Turns a failed fetch into either the widget flow or a failure result. A PaymentException
	 * code picks the toast text and the tracked event; for example, code 72 gives
	 * fetching_fail_unsupported_network, and -9 shows the exception's own reason. Any other
	 * IOException uses the generic text and keeps errorCode at -1.
	 */
	@Override
    public final void onError(IOException e) {
        fetching = false;
        String message;
		Map events = createAnalyticsParams();

        int errorCode = -1;

        if (e instanceof PaymentException) {
            PaymentException paymentException = (PaymentException) e;
            switch (errorCode = paymentException.getCode()) {
                case -2:
                    message = ResourceLoader.getString(this, "fetching_fail_no_data");
					Tracker.trackEvent("Fetching failed (no data)", events);
                    break;
                case 7:
                case 72:
                    message = ResourceLoader.getString(this, "fetching_fail_unsupported_network");
					Tracker.trackEvent("Fetching failed (unsupported network)", events);
                    break;
                case 5:
                case 6:
                case 31:
                case 32:
                case 51:
                    message = ResourceLoader.getString(this, "fetching_fail_unsupported_country");
					Tracker.trackEvent("Fetching failed (unsupported country)", events);
                    break;
                case -71:
                    message = ResourceLoader.getString(this, "fetching_fail_no_sim");
					Tracker.trackEvent("Fetching failed (no SIM)", events);
                    break;
                case -7:
                    message = ResourceLoader.getString(this, "fetching_fail_unknown_simop");
					Tracker.trackEvent("Fetching failed (cant detect MCC and MNC)", events);
                    break;
                case -73:
                    message = ResourceLoader.getString(this, "fetching_fail_no_network");
					Tracker.trackEvent("Fetching failed (no network)", events);
                    break;
                case -72:
                    message = ResourceLoader.getString(this, "fetching_fail_airplane_mode_enabled");
					Tracker.trackEvent("Fetching failed (airplane mode)", events);
                    break;
                case -9:
                    message = paymentException.getReason();
					Tracker.trackEvent("Fetching failed (disabled country)", events);
                    break;
                default:
                    message = ResourceLoader.getString(this, "fetching_fail_generic");
					Tracker.trackEvent("Fetching failed (generic)", events);
                    break;
            }

			events.put("Reason", paymentException.getReason());
            Logger.errorWithThrowable("Service fetch failed: " + paymentException.getReason(), paymentException);
        } else {
			events.put("Reason", "IO error: " + e.getMessage());
			Tracker.trackEvent("Fetching failed (generic)", events);
            message = ResourceLoader.getString(this, "fetching_fail_generic");
            Logger.errorWithThrowable("Service fetch failed", e);
        }

        new StringBuilder("onServiceFetchFailure flurry: ").append(events.toString()).toString();

        // With a network connection and Widget enabled, a Widget-built config replaces service and
        // recordFreeProduct shows dialog 13 with the error code. Otherwise the loading dialog is
        // removed, a toast is shown, MCC and MNC are tracked, and completeWithFailure ends the
        // flow with status 3.
        if (DeviceUtils.isNetworkConnected(this) && Widget.enabled) {
            service = Widget.createService(serviceId, appSecret);
            fetchingErrorCode = errorCode;
            recordFreeProduct();
        } else {
			removeDialog(0);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            MccMnc mccMnc = DeviceUtils.getMccMnc(this);
			events.put("mcc", Integer.toString(mccMnc.mcc));
			events.put("mnc", Integer.toString(mccMnc.mnc));
			Tracker.trackEvent("Fetching failed", events);
			completeWithFailure();
        }
    }

	@Override
    public final void onLoaded(ServiceConfig result) {
		Statistics.addParam("service type", Integer.toString(result.getBillingType()));
        service = result;
        fetching = false;
		fetchingErrorCode = 0;
        if (result.getBillingType() == 3) {
            recordFreeProduct();
            return;
        }

        // A multiplier other than 1 is set as the price factor of each price. This happens before
        // startService, so the bundle sent to the service carries the factor.
        if (creditsMultiplier != 1) {
            Logger.debug(String.format("Set credits multiplier to %.2f", creditsMultiplier));
            for (int i = 0; i < result.getPriceCount(); i++) {
                result.getPrice(i).setPriceFactor(creditsMultiplier);
            }
        }

        startService(new Intent(this, ObbeliaService.class).putExtra("com.obbelia.android.extra.SERVICE", result.toBundle()));
        if (service.isVirtualCreditSales()) {
            // For virtual credits the second-to-last price is preselected, matching
            // createPriceList's default row: 5 prices give index 3.
            creditPriceIndex = Math.max(0, result.getPriceCount() - 2);
        }
		removeDialog(0);

		// product type 1 is a non-consumable product
		if (result.isVirtualCreditSales() && productType == 1) {
			Logger.error("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
			onPayment(message);
			return;
		}

		if (result.getShowHistory()) {
			FetchThread fetchThread = new FetchThread(this);
			fetchThread.start();
		}

        new StringBuilder("Price count: ").append(result.getPriceCount()).toString();
        if (result.getPriceCount() > 0 && result.getBillingType() == 4) {
            // CCB payments do not have processing messages
            processingMessages = new String[] {};
            showDialog(2);
            // The payment step starts 500 ms later, while the processing dialog is up; the card
            // dialogs come back from the service through onPaymentError(DialogWrapper).
            handler.postDelayed(new AcceptPaymentRunnable(this), 500);
            return;
        }
        if (result.getPriceCount() > 0) {
            if (result.getSkipPaymentDialog()) {
                showDialog(2);
                handler.postDelayed(new AcceptPaymentRunnable(this), 500);
            } else {
                removeDialog(0);
                showDialog(1);
                Tracker.trackEvent("Payment dialog displayed", createAnalyticsParams());
            }
        } else if (result.getOffersUrl() != null) {
            showDialog(12);
        }
    }

    /**
     * Records a zero-priced product. A price of 0 carrying the sku as its confirm message is added
     * to service, a message is built for it with product type 0 and saved to the database, and
     * widget dialog 13 is shown. service must already be set, which the calls in onLoaded and
     * onError both ensure.
     */
    private void recordFreeProduct() {
        ServiceSettings freePrice = new ServiceSettings();
        freePrice.setPrice("0");
        freePrice.setRawPrice("0");
        freePrice.setProductName("EUR");
        freePrice.setProductId("0.00");
        freePrice.setTaxIncluded(true);
        freePrice.setTitle("unknown");
        freePrice.setDescription("unknown");
        freePrice.setConfirmMessage(sku);
        service.addPrice(freePrice);
        MessageBuilder msgBuilder = new MessageBuilder(service);
        // The user id is the subscriber id or the Android id, the same source acceptPayment uses.
        msgBuilder.withUserId(DeviceUtils.getSubscriberOrAndroidId(ObbeliaActivity.this)).withPrice(freePrice);
        msgBuilder.withProduct(productName, 0);
        message = msgBuilder.build();
        DatabaseManager dbm = DatabaseManager.getInstance(getApplicationContext());
        SQLiteDatabase db = dbm.openDatabase();
        message.save(db);
        dbm.closeDatabase();
        showDialog(13);
    }

	@Override
    public final void onPayment(Message payment) {
        if (payment != null) {
            Statistics.addParam("message status", Integer.toString(payment.getBillingStatus()));
        }
        // runOnUiThread runs the result at once on the main thread and posts it otherwise, so this
        // callback may arrive from any thread; payment may be null.
        runOnUiThread(new PaymentResultRunnable(this, payment));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // creditPriceIndex is saved only together with a service; onCreate reads it back with a
        // default of 0.
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.obbelia.android.key.FETCHING", fetching);
		outState.putInt("com.obbelia.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
		outState.putString(EXTRA_SERVICE_ID, serviceId);
		outState.putString(EXTRA_APP_SECRET, appSecret);
        if (service != null) {
            outState.putBundle("com.obbelia.android.bundle.SERVICE", service.toBundle());
            outState.putInt("com.obbelia.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
        }
        if (dcbDialog != null) {
            outState.putBundle("com.obbelia.android.bundle.DCB_DIALOG", dcbDialog.toBundle());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called from onDestroy when the activity is finishing. It removes the loading dialog,
     * detaches and drops the fetcher, and stops the bound service only when the service's listener
     * has this activity's hash code, so a service serving another listener keeps running.
     */
    final void releaseResources() {
		removeDialog(0);
        if (serviceFetcher != null) {
            serviceFetcher.setListener(null);
            serviceFetcher = null;
        }

        if (obbeliaService != null) {
            if (obbeliaService.getListener() != null &&
                    obbeliaService.getListener().hashCode() == hashCode()) {
                obbeliaService.setListener(null);
                obbeliaService.stopSelf();
                obbeliaService = null;
            }
        }
    }

	// External interface
	
    public final void completeWithAlternativeMethod() {
        // Reports billing status 4 with RESULT_OK, broadcasts it unless a status was already
        // recorded, and finishes.
        removeDialog(13);
        Intent data = new Intent();
        int billingStatus = 4;
        data.putExtra(RESULT_BILLINGSTATUS, billingStatus);
		data.putExtra(RESULT_PRODUCT_NAME, productName);
        data.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_OK, data);
        // messageRecorded makes the status broadcast happen at most once per activity, whichever
        // of alternative method, cancel or confirm comes first.
        if (!messageRecorded) {
            Message.broadcastBillingStatus(this, billingStatus, serviceId, productName);
            messageRecorded = true;
        }
        finish();
    }

    /**
     * Sets a RESULT_CANCELED result with status 0, then either keeps the activity open for offers
     * or broadcasts and finishes. Passing skipVirtual true, as onPriceList and confirmPayment do,
     * always takes the finishing path.
     */
    public final void cancelPayment(boolean skipVirtual) {
        removeDialog(13);
        Intent data = new Intent();
        int billingStatus = 0;
        data.putExtra(RESULT_BILLINGSTATUS, billingStatus);
		data.putExtra(RESULT_PRODUCT_NAME, productName);
        data.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_CANCELED, data);

        String offersUrl = service != null ? service.getOffersUrl() : null;
        new StringBuilder("activity.cancel() : offerUrl = ").append(offersUrl).toString();
		boolean offersDialogFeatureEnabled = !skipVirtual && service != null && service.isVirtualCreditSales() && !TextUtils.isEmpty(offersUrl);

		// startConnection is only called once the offers conditions hold. When it returns false,
		// the activity finishes as a plain cancel.
		if (offersDialogFeatureEnabled && obbeliaService.startConnection()) {
            Tracker.trackEvent("Offers dialog displayed", createAnalyticsParams());
            showDialog(12);
        } else {
            if (!messageRecorded) {
                Message.broadcastBillingStatus(this, billingStatus, serviceId, productName);
                messageRecorded = true;
            }
            finish();
        }
    }

    public final void completeWithFailure() {
        // Status 3 is broadcast here without checking or setting messageRecorded, and no service
        // id is put in the result.
        removeDialog(13);
        Intent data = new Intent().
                putExtra(RESULT_PRODUCT_NAME, productName).
                putExtra(RESULT_BILLINGSTATUS, 3);
        setResult(RESULT_OK, data);
        Message.broadcastBillingStatus(this, 3, serviceId, productName);
        finish();
    }

    @Override
    public final void onPriceList(final OfferItem[] offers) {
        if (offers == null || offers.length == 0) {
            // OfferParser sets the server's error text on the bound service's copy of the config.
            if (obbeliaService != null && obbeliaService.serviceInfo.getOffersError() != null) {
                String offersError = obbeliaService.serviceInfo.getOffersError();
                Toast.makeText(this, offersError, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this,
                        ResourceLoader.getString(this, "getjar_fetch_fail"),
                        Toast.LENGTH_SHORT).show();
            }

            dismissDialog(12);
            cancelPayment(true);
        } else {
			Map events = createAnalyticsParams();
			events.put("service id", serviceId);
			Tracker.trackEvent("Offers fetched", events);
            service.setOffers(offers);
            if (currentDialog != null) {
                populateOffers(offers, currentDialog);
            } else {
                showDialog(12);
            }
        }
    }

    /**
     * Expects a dialog built by getJarOffers: id 41 must exist, and id 44 must be a ListView with
     * an OfferAdapter. The spinner row is hidden only when there are offers, item clicks go to
     * OfferItemClickListener, and the window is stretched to fill the screen.
     */
    private void populateOffers(OfferItem[] offers, Dialog dialog) {
        RelativeLayout ll = new RelativeLayout(this);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        ll.setPadding(0, padding, 0, 0);

        View progressHolder = dialog.findViewById(41);
        if (offers != null && offers.length != 0) {
            progressHolder.setVisibility(View.GONE);
        }

        ListView lv = (ListView) dialog.findViewById(44);
        OfferAdapter adapter = (OfferAdapter) lv.getAdapter();
        adapter.setOffers(offers);

        lv.setOnItemClickListener(new OfferItemClickListener(this));
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public final void onPaymentError(final DialogWrapper dialog) {
        dcbDialog = dialog;
        int iconResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        if (iconResId != -1) {
            dcbDialog.setIconResource(iconResId);
        }

        if (service.getSkipPaymentDialog()) {
            ServiceSettings selected = service.getPrice(creditPriceIndex);
            String currency = TextUtils.isEmpty(selected.getCurrency()) ? selected.getProductId() + " " + selected.getProductName() : selected.getCurrency();
            String heading = "";
            if (!TextUtils.isEmpty(displayString)) {
                heading += displayString + ". ";
            }
            // With display string Gold pack, the text starts with Gold pack. followed by the bold
            // pay_verizon line and a grey tax_may_apply note. An empty display string leaves the
            // heading out.
            String text = heading + "<b><big>" + ResourceLoader.getString(this, "pay_verizon", currency) + "</big></b>";
            text += " <small><font color=\"#a0a0a0\">(" + ResourceLoader.getString(this, "tax_may_apply") + ")</font></small>";
            dcbDialog.setMessage(text);
        }

        // For billing type 4, the processing dialog that onLoaded showed is taken down.
        if (service.getBillingType() == 4) {
            // Hide progress dialog
            removeDialog(2);
        }

        removeDialog(11);
        showDialog(11);
    }

    /**
     * Builds the payment message from the selected price, the user id and the product, then hands
     * it to the bound service. Nothing happens while no service is bound.
     */
    static void acceptPayment(ObbeliaActivity activity) {
        if (activity.obbeliaService != null) {
            MessageBuilder msgBuilder = new MessageBuilder(activity.service);
            msgBuilder.withPriceAt(activity.creditPriceIndex);
            msgBuilder.withUserId(DeviceUtils.getSubscriberOrAndroidId(activity));
            msgBuilder.withProduct(activity.productName, activity.productType);
            activity.message = msgBuilder.build();
            // set exact pricepoint for CC payments
            if (activity.service.getBillingType() == 4 && (activity.priceAmount != null || activity.priceCurrency != null)) {
                activity.message.setPriceAmount(activity.priceAmount);
                activity.message.setPriceCurrency(activity.priceCurrency);
            }
            activity.sessionId = 0; // ignore pending action callbacks
            activity.obbeliaService.processMessage(activity.message);
            Statistics.addParam("currency", activity.message.getPriceCurrency());
            Statistics.addParam("user id", activity.message.getUserId());
            Statistics.addParam("virtual credits", Boolean.toString(activity.service.isVirtualCreditSales()));
            // Double opt-in is reported as true for any non-zero opt-in status.
            String doubleOptIn = Boolean.toString(activity.message.getOptinStatus() != 0);
            MccMnc mccMnc = DeviceUtils.getMccMnc(activity);
            String mcc = Integer.toString(mccMnc.mcc);
            String mnc = Integer.toString(mccMnc.mnc);
            Map events = activity.createAnalyticsParams();
            events.put("Double opt-in", doubleOptIn);
            events.put("mcc", mcc);
            events.put("mnc", mnc);
            // Not reported for CCB payments
            if (activity.service.getBillingType() != 4) {
                Tracker.trackEvent("Payment accepted", events);
            }
        }
    }

    /**
     * messageRecorded is set before confirming so a later alternative method or cancel does not
     * broadcast the status again; with no message or no bound service the payment is cancelled
     * instead, with offers skipped.
     */
    static void confirmPayment(ObbeliaActivity activity) {
        if (activity.message != null && activity.obbeliaService != null) {
            // Without a finish key, the later finish and cancel paths will not send the result
            // themselves; with one, they still do.
            if (activity.uiFinishKey == null) {
                activity.messageRecorded = true;
            }
            // endPayment gets the message built earlier by acceptPayment or recordFreeProduct.
            activity.obbeliaService.endPayment(activity.message);
            return;
        }
        activity.cancelPayment(true);
    }

    static Dialog createPriceDialogWithoutButtons(ObbeliaActivity activity) {
        return activity.createPriceDialog(-1);
    }

    static void scheduleDismissDialog(ObbeliaActivity activity, Dialog dialog, int id) {
        activity.dismissDialogLater(dialog, id);
    }

    static void showPurchaseHistory(ObbeliaActivity activity) {
        Obbelia.getPurchaseHistory(activity, 10000);
    }

    @Override
    public void finish() {
        if (uiFinishKey != null) {
            SharedPreferences prefs = getSharedPreferences("com.obbelia.android.PREFS", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(uiFinishKey, true);
            EditorCompat.applyEditor(editor);
        }
        super.finish();
    }

	/**
	 * The service's answer to a card-billing step that was sent with requestSessionId.
	 */
	public void onActionReady(FieldsAction action, Message message, int requestSessionId) {
		// Callbacks tagged with another session id are ignored. That covers a request from a
		// replaced instance, or any request made before acceptPayment() set the id to 0.
		if (sessionId == requestSessionId) {
			// A matching reply first takes down loading dialog 0.
			removeDialog(0);

			// Exactly one branch runs, tested in this order: next URL, success message, error,
			// then none of these.
			if (action.getNextUrl() != null) {
				// One more step required
				if (dcbDialog != null) {
					dcbDialog.onSuccess(null);
				}

				// Hide current dialog
				removeDialog(11);

				// Go and do other payment step
				obbeliaService.loadAction(action.getNextUrl());
			} else if (action.getSuccessMessage() != null) {
				// Transaction is completed
				if (dcbDialog != null) {
					dcbDialog.onSuccess(null);
				}

				// Hide current dialog
				removeDialog(11);

				// The status is read from the activity's own message, not from the callback
				// argument. Status 2 reopens the card dialog with the success text instead of
				// finishing.
				if (this.message.getBillingStatus() == 2) {
                    // The success text is stored in the __success__ param before dialog 11 is
                    // shown again.
                    dcbDialog.getParams().put("__success__", action.getSuccessMessage());

					// Restore dialog
					showDialog(11);
				} else {
					Toast.makeText(this, action.getSuccessMessage(), Toast.LENGTH_LONG).show();

					finish();
				}
			} else if (action.getError() != null) {
				// Show errors to the user
				if (dcbDialog != null) {
					dcbDialog.onFailure(action.getError());
				}
				Toast.makeText(this, action.getError(), Toast.LENGTH_LONG).show();
			} else {
				// Here message is the callback argument, which shadows the field. A reply with no
				// next URL, no success text and no error finishes when it carries a message, and
				// otherwise marks the card dialog with a network failure.
				if (message != null) {
					if (dcbDialog != null) {
						dcbDialog.onSuccess(null);
					}
					finish();
				} else {
					// Set network error to UI if present
					if (dcbDialog != null) {
						dcbDialog.onFailure("network");
					}
				}
			}
		}
	}

	/**
	 * A card step's reply carried a title or a message: the message is shown.
	 */
	@Override
	public void onPaymentStatus(com.obbelia.android.lib.model.HttpRequestAction action, Message message, int httpCode) {
		// A null action message shows nothing.
		if (action.getMessage() != null) {
			Toast.makeText(this, action.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A card-billing step failed on the way to the server.
	 */
	@Override
	public void onPaymentError(PaymentException e) {
		String prKey;
		int errCode = e.getCode();

		// -72 reuses the airplane-mode fetch text, -2 and -73 give cc_connection_error, and every
		// other code gives cc_unknown_error. The text is only toasted; the card dialog is left as
		// it is.
		switch (errCode) {
			case -72:
				prKey = "fetching_fail_airplane_mode_enabled";
				break;
			case -2:
			case -73:
				prKey = "cc_connection_error";
			    break;
			default:
				prKey = "cc_unknown_error";
				break;
		}

		String text = ResourceManager.getString(this, prKey);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
