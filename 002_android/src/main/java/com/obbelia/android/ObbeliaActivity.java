package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obbelia.android.lib.model.DialogModel;
import com.obbelia.android.lib.model.FieldsAction;
import com.obbelia.android.lib.model.Payment;
import com.obbelia.android.lib.model.PaymentBuilder;
import com.obbelia.android.lib.model.PaymentListener;
import com.obbelia.android.lib.model.PendingPayments;
import com.obbelia.android.lib.model.PriceOption;
import com.obbelia.android.lib.model.ServiceFetcher;
import com.obbelia.android.lib.model.ServiceFetcherImpl;
import com.obbelia.android.lib.model.ServiceListener;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObbeliaActivity extends Activity implements ServiceListener, PaymentListener {

	ActionDialogBuilder actionDialog;

    public static final String EXTRA_SERVICE_ID = "com.obbelia.android.extra.SERVICE_ID";
    public static final String EXTRA_APP_SECRET = "com.obbelia.android.extra.APP_SECRET";
	public static final String EXTRA_DISPLAY_STRING = "com.obbelia.android.extra.DISPLAY_STRING";
	public static final String EXTRA_PRODUCT_NAME = "com.obbelia.android.extra.PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_TYPE = "com.obbelia.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_PRICE_AMOUNT = "com.obbelia.android.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "com.obbelia.android.extra.PRICE_CURRENCY";
    /**
     * The key string ends in PRODUCT_ID, so callers must use this constant rather than a key
     * derived from its name.
     */
    public static final String EXTRA_SKU = "com.obbelia.android.extra.PRODUCT_ID";
	public static final String EXTRA_CREDITS_MULT  = "com.obbelia.android.extra.CREDITS_MULT";
	public static final String EXTRA_ICON_RESOURCE_ID = "com.obbelia.android.extra.LOGO_RESOURCE_ID";
    public static final String EXTRA_RESOURCE_PATH = "com.obbelia.android.extra.RESOURCE_PATH";
    public static final String EXTRA_UI_FINISH_KEY = "com.obbelia.android.extra.UI_FINISH_KEY";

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
    public static final String RESULT_PRICE_AMOUNT = "com.obbelia.android.result.PRICE_AMOUNT";

    /**
     * showDialog() caches dialogs per id, so each id must be unique.
     */
    private final static int DIALOG_ACTION = 1;
    private final static int DIALOG_LOADING = 0;
	private final static int DIALOG_CART = 2;
	private final static int DIALOG_PROCESSING = 3;
	private final static int DIALOG_TERMS = 4;
	private final static int DIALOG_ACCEPT = 5;
	private final static int DIALOG_PRICE_CHOICE = 6;
	private final static int DIALOG_CONFIRM = 7;
	private final static int DIALOG_PAYMENT_PENDING = 8;
	private final static int DIALOG_PAYMENT_FAILED = 9;
	private final static int DIALOG_WIDGET = 13;
	private final static int DIALOG_PURCHASE_HISTORY = 14;
	private final static int DIALOG_VERIZON_SUCCESS = 15;
	private final static int DIALOG_CARD_STATE = 16;

    private static final int PURCHASE_HISTORY_REQUEST_CODE = 10000;

    private static int sessionCounter = 1;

	ServiceFetcher serviceFetcher;
    Payment message = null;
	DialogModel service;
	private DialogFactory dialogFactory;
	String displayString;
	String serviceId;
	String appSecret;

    // product params
    String productName;
    private String sku;
    int productType;
    private double creditsMultiplier;

	private String priceAmount;
	private String priceCurrency;

	private Handler handler;
	String[] processingMessages;
	int creditPriceIndex = 0;
    int sessionId;

	private String uiFinishKey;

	ObbeliaService obbeliaService;
	/**
	 * volatile makes writes from one thread visible to reads on another.
	 */
	volatile boolean fetching = false;

	private int fetchingErrorCode = 0;
	private Dialog pendingDialog = null;
    private boolean resultSent = false;

	/**
	 * One static listener is shared by every dialog and by onKeyDown(), which passes a null
	 * dialog.
	 */
	static final DialogInterface.OnKeyListener keyListener = new BackKeyListener();

    private ServiceConnection serviceConnection = new ServiceConnectionHandler(this);
    private View.OnClickListener okClickListener = new OkClickListener(this);
	private View.OnClickListener cartClickListener = new CartClickListener(this);

	public void reverseConfirmationButtons() {
		DebugLog.log("Reverse confirmation buttons");
		dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", "true");
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.log("ObbeliaActivity.onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.log("ObbeliaActivity.onPause");
	}    

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.log("ObbeliaActivity.onStart");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.log("ObbeliaActivity.onRestart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("ObbeliaActivity.onStop");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate() so that the window and the dialogs are
        // built with it. The resource id is used exactly as given.
        setTheme(16973840);

        // Alpha 0xc1 is 193/255, about 76% opaque black, so the calling screen shows dimly behind
        // the dialogs.
        getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));

		super.onCreate(savedInstanceState);

        // start analytics
        Analytics.start(this);

		DebugLog.log("ObbeliaActivity.onCreate");

        // The static counter gives each new instance its own id (1, 2, 3, ...). After a
        // configuration change this id is replaced by the retained one, so callbacks from the
        // earlier instance's requests still match in onActionReady().
        sessionId = sessionCounter++;

		ResourceManager.init(this);
		ResourceManager.update(this);
		DeviceInfo.init(this);

        // init dialog factory
        dialogFactory = new DialogFactoryImpl(this);

        try {
            handler = new Handler();

            // restore previous state
            if (savedInstanceState != null) {
                displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
            }
            // A saved value wins over the intent extra because buildMessage() may have filled
            // displayString from the selected price.
            if (displayString == null) {
                displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
            }

            priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
            priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);

            productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
            productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
            sku = getIntent().getStringExtra(EXTRA_SKU);
            creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
            uiFinishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);

            if (savedInstanceState != null) {
                fetching = savedInstanceState.getBoolean("com.obbelia.android.key.FETCHING");
                fetchingErrorCode = savedInstanceState.getInt("com.obbelia.android.key.FETCHING_ERROR_CODE", 0);
                serviceId = savedInstanceState.getString("com.obbelia.android.extra.SERVICE_ID");
                appSecret = savedInstanceState.getString("com.obbelia.android.extra.APP_SECRET");
                Bundle serviceBundle = savedInstanceState.getBundle("com.obbelia.android.bundle.SERVICE");
                if (serviceBundle != null) {
                    service = new DialogModel(this, serviceBundle);
                }
                creditPriceIndex = savedInstanceState.getInt("com.obbelia.android.key.CREDIT_PRICE_INDEX");
                Bundle actionDialogBuilderBundle = savedInstanceState.getBundle("com.obbelia.android.bundle.ACTION_DIALOG_BUILDER");
                if (actionDialogBuilderBundle != null) {
                    // This must follow the service restore above, because the builder is restored
                    // against the restored service.
                    actionDialog = ActionDialogBuilderFactory.restore(this, service, actionDialogBuilderBundle);
                }
            }

            // track incoming params
            Analytics.setParam("product name", productName);
            // Product type 0 is logged as consumable; any other value is logged as non-consumable.
            Analytics.setParam("product type", productType == 0 ? "consumable" : "non-consumable");
            Analytics.setParam("price amount", priceAmount);
            Analytics.setParam("price currency", priceCurrency);
            Analytics.setParam("display string", displayString);
            Analytics.setParam("sku", sku);
            Analytics.setParam("multiplier", Double.toString(creditsMultiplier));

            // Payment message service
            Intent serviceIntent = new Intent(this, ObbeliaService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // If we have a retained service fetcher
            Object rs = getLastNonConfigurationInstance();
            // Retained state exists only across a configuration change. In that case serviceId and
            // appSecret come from savedInstanceState above. On a fresh start they come from the
            // intent.
            if (rs != null && rs instanceof RetainedState) {
                RetainedState retainedState = (RetainedState) rs;
                DebugLog.log("Resuming from lastNonConfInstance: ");
                DebugLog.log("serviceFetcher null? " + (retainedState.serviceFetcher == null));
                DebugLog.log("message null? " + (retainedState.message == null));
                if (retainedState.serviceFetcher != null) {
                    serviceFetcher = retainedState.serviceFetcher;
                    // Re-point the surviving fetcher at this instance. onDestroy() cleared the
                    // listener on the old one.
                    serviceFetcher.setListener(this);
                }
                message = retainedState.message;
                sessionId = retainedState.sessionId;
            } else {
                fetching = false;
                serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
                appSecret = getIntent().getStringExtra(EXTRA_APP_SECRET);
            }
        } catch(Exception e) {
            Logger.exception(e);
       	 	// Any setup failure is reported as a processed payment. The message may still be null
       	 	// here.
       	 	onPaymentProcessed(message);
        }
		HttpPoller.userAgent = new WebView(this).getSettings().getUserAgentString();

        // The loading dialog is skipped when a service came back from saved state; the restored
        // dialogs carry on instead.
        if (service == null) {
            showDialog(DIALOG_LOADING);
        }
	}

	protected boolean startServiceFetch() {
        serviceFetcher = new ServiceFetcherImpl();
        serviceFetcher.setSku(sku);
        serviceFetcher.setListener(this);

        if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(appSecret)) {
            return true;
        }
		// No valid serviceId/appSecret found from resource or intent extras
        Logger.error("No valid serviceId/appsecret found in bundled res or intent extras");
        return false;
	}

    public boolean onSearchRequested() {
        // ignore the search key
        return false;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// prevent search and others
		if (keyListener.onKey(null, keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		DebugLog.log("ObbeliaActivity.onDestroy");

        try {
            // Teardown happens only when really finishing. On a rotation the fetcher and the bound
            // service must survive for the next instance, which receives them through
            // onRetainNonConfigurationInstance().
            if (isFinishing()) {
                tearDown();

                // stop analytics after finishing dialog
                Analytics.stop(this);
            }

            PendingPayments pendingPayments = new PendingPayments(this);
            pendingPayments.load();
            // Pending payments hand off to the status service on every destroy, including
            // rotations.
            if (pendingPayments.getCount() > 0) {
	            StatusUpdateService.start(this);
            }

            // Every onCreate() binds, so every onDestroy() unbinds, whether or not the activity is
            // finishing.
            unbindService(serviceConnection);

		    if (serviceFetcher != null) {
                serviceFetcher.setListener((ServiceListener) null);
                if (fetching) {
                    removeDialog(DIALOG_PROCESSING);
                }
            }
        } catch (Exception e) {
            Logger.exception(e);
        }

		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainNonConfigurationInstance() {
		DebugLog.log("onRetainNonConfigurationInstance");
		// This carries the fetcher, the current message and the session id into the instance
		// created after a configuration change.
		return new RetainedState(this, serviceFetcher, message, sessionId);
	}


    @Override
    public Dialog onCreateDialog(int id) {
        Dialog createdDialog = null;

        if (id == DIALOG_LOADING) {
            createdDialog = createLoadingDialog();
        } else if (id == DIALOG_CART) {
            createdDialog = createCartDialog();
        } else if (id == DIALOG_PROCESSING) {
            createdDialog = createProcessingDialog();
        } else if (id == DIALOG_TERMS) {
            createdDialog = createTermsDialog();
        } else if (id == DIALOG_ACCEPT) {
            createdDialog = createAcceptDialog(DIALOG_TERMS);
        } else if (id == DIALOG_PRICE_CHOICE) {
            createdDialog = createPriceChoiceDialog();
        } else if (id == DIALOG_CONFIRM) {
            createdDialog = createHtmlConfirmDialog();
        } else if (id == DIALOG_PAYMENT_PENDING) {
            createdDialog = createSimpleDialog(getPaymentPendingText());
        } else if (id == DIALOG_PAYMENT_FAILED) {
            createdDialog = createLocalizedDialog("payment_failed");
        } else if (id == DIALOG_ACTION) {
            createdDialog = createActionDialog();
        } else if (id == DIALOG_WIDGET) {
            createdDialog =
                Widget.createDialog(
                    this,
                    message,
                    appSecret,
                    sku,
                    priceAmount,
                    priceCurrency,
                    displayString,
                    creditsMultiplier,
                    fetchingErrorCode
                );
        } else if (id == DIALOG_PURCHASE_HISTORY) {
            createdDialog = createPurchaseHistoryDialog();
        } else if (id == DIALOG_VERIZON_SUCCESS) {
            createdDialog = createVerizonSuccessDialog();
        } else if (id == DIALOG_CARD_STATE) {
            createdDialog = createCardStateDialog();
        }

        if (createdDialog != null) {
            // Every dialog built here shares the key filter and ignores touches outside it.
            // Unknown ids fall through to the platform, which returns null.
            createdDialog.setOnKeyListener(keyListener);
            createdDialog.setCanceledOnTouchOutside(false);
            return createdDialog;
        }
        return super.onCreateDialog(id);
    }

    private String getPaymentPendingText() {
        String text = null;

        if (service != null) {
            // prefer GUI value if set
            text = service.getGuiPendingText();
            if (TextUtils.isEmpty(text)) {
                text = service.getPendingText();
            }
        }

        // if service will not return valid payment pending text - use default value
        if (TextUtils.isEmpty(text)) {
            text = ResourceManager.getString(this, "payment_pending", new String[0]);
        }
        return text;
    }

	private Dialog createActionDialog() {
		DebugLog.log("activity.createActionDialog()");
		if (actionDialog != null) {
			Dialog createdDialog = actionDialog.createDialog(this, dialogFactory);
			return createdDialog;
		} else {
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs on every showDialog(), so the cart prompt is rebuilt from the current
		// creditPriceIndex each time.
		if (id == DIALOG_CART) {
			setupPaymentDialog(dialog);
		} else if (id == DIALOG_ACTION) {
			prepareActionDialog(dialog);
		} else if (id == DIALOG_WIDGET) {
			Widget.prepareDialog(
                dialog,
                message,
                this,
                service
			);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}

	private void setupPaymentDialog(Dialog dialog) {
		((TextView) dialog.findViewById(8)).setText(buildPayPrompt(this, service, creditPriceIndex));
		// The terms button is hidden only when both the default and the localized terms text are
		// blank.
		if (TextUtils2.isBlank(service.getTermsText()) && TextUtils2.isBlank(service.getLocalizedTermsText())) {
			Button button = (Button) dialog.findViewById(6);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
		}
		Button button = (Button) dialog.findViewById(7);
		if (service.hasVirtualCredits()) {
			button.setVisibility(View.VISIBLE);
			// With virtual credits, the extra button is labelled with the selected price option's
			// title.
			button.setText(service.getPrice(creditPriceIndex).getTitle());
		}
	}

	private static String buildPayPrompt(Context context, DialogModel service, int creditPriceIndex) {
		PriceOption priceOption = service.getPrice(creditPriceIndex);
		String pt = priceOption.getPriceText();
		if (TextUtils.isEmpty(pt)) {
			// Fallback price text, for example amount "1.50" and currency "EUR" give "1.50 EUR".
			pt = priceOption.getAmount() + " " + priceOption.getCurrency();
		}
		// The VAT wording follows the first price option, whichever option is selected.
		if (service.getPrice(0).isVatIncluded()) {
			return String.format(ResourceManager.getString(context, "pay", new String[0]), pt);
		} else {
			return String.format(ResourceManager.getString(context, "pay_vat", new String[0]), pt, service.getVatText());
		}
	}

	/*
	 * Prepares dialogs of ActionDialogBuilder type.
	 * Called from Activity.onPrepareDialog(), so it may modify
	 * the same dialog multiple times.
	 */
	private void prepareActionDialog(Dialog dialog) {
		if (actionDialog != null) {
			actionDialog.prepareDialog(this, dialog, dialogFactory);

			// Apply changes to the main TextView if required
			if (service != null && service.getType() == 4 && message != null && displayString != null) {
				View descView = dialog.findViewById(2);
				if (descView != null && descView instanceof TextView) {
					((TextView) descView).setText(displayString);
					((TextView) descView).setVisibility(View.VISIBLE);
				}
			}

			// Add listener to make actions
			actionDialog.addListener(new ActionDialogListener1(this));
			actionDialog.addListener(new ActionDialogListener2(this));
			actionDialog.addListener(new ActionDialogListener3(this));
		} else {
			DebugLog.error("actionDialog is null.");
		}
	}

    private Dialog createLoadingDialog() {
		Dialog createdDialog = dialogFactory.createProgressDialog(ResourceManager.getString(this, "loading", new String[0]));
		createdDialog.setCancelable(true);
		createdDialog.setOnCancelListener(new LoadingCancelListener(this));
		return createdDialog;
	}

	private Dialog createProcessingDialog() {
		Dialog createdDialog = dialogFactory.createProgressDialog(ResourceManager.getString(this, "processing1", new String[0]));
		createdDialog.setCancelable(true);
		createdDialog.setOnCancelListener(new ProcessingCancelListener(this));
		scheduleProcessingMessages(createdDialog, 0);
		return createdDialog;
	}

	final void scheduleProcessingMessages(final Dialog createdDialog, final int index) {
		// The messages are built once per instance. Type 4, logged as CCB, gets an empty list.
		if (processingMessages == null) {
			if (service != null && service.getType() == 4) {
				// CCB payments do not have processing messages
				processingMessages = new String[] {};
			} else {
				processingMessages = new String[] {
					ResourceManager.getString(this, "processing2", new String[0]),
					ResourceManager.getString(this, "processing3", new String[0])
				};
			}
		}
		// The next step runs 5000 ms later, on the activity's handler, with the given index.
		handler.postDelayed(new ProcessingMessageTask(
			this,
			createdDialog,
			index),
				5000);
	}

	private Dialog createHtmlConfirmDialog() {
		String[] buttonTexts = new String[]{
				ResourceManager.getString(this, "ok", new String[0]),
				null,
				ResourceManager.getString(this, "no", new String[0]),
		};
		String html = service.getGuiConfirmHtml();
		// GUI confirm HTML wins; the plain confirm HTML is the fallback. When both are null the
		// view is left empty.
		if (TextUtils.isEmpty(html)) {
			html = service.getConfirmHtml();
		}
		WebView view = new WebView(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor(0);
		if (html != null) {
			// render text in the dialog's text color
			int dialogTextColor = getResources().getColor(17170433);
			// This wraps the HTML in the dialog's text colour. For example, white becomes <font
			// color="rgb(255,255,255)">.
			String mentionStyle = "<font color=\"rgb(" + Color.red(dialogTextColor) + "," + Color.green(dialogTextColor) + "," + Color.blue(dialogTextColor) + ")\">";
			view.loadDataWithBaseURL("", mentionStyle + html + "</font>", "text/html", "UTF-8", "");
		}
		view.setWebViewClient(new WebViewClientImpl(this));

		FrameLayout container = new FrameLayout(this);
		// 260 dp is converted to pixels for the current density, for example 520 px at density
		// 2.0.
		view.setMinimumWidth(ResourceManager.dpToPx(this, 260.0F));
		container.addView(view);

		Dialog createdDialog = dialogFactory.createContentDialog(null, buttonTexts,container,  okClickListener);

		createdDialog.setOnCancelListener(new WebCancelListener(this));
		return createdDialog;
	}

    private Dialog createLocalizedDialog(String key) {
        return createSimpleDialog(ResourceManager.getString(this, key, new String[0]));
    }

    private Dialog createSimpleDialog(String message) {
		SimpleDialogClickListener clickListener = new SimpleDialogClickListener(this);
		Dialog createdDialog =
				dialogFactory.createMessageDialog(message, clickListener);
		createdDialog.setOnCancelListener(new SimpleDialogCancelListener(this));
		return createdDialog;
	}

    private Dialog createPurchaseHistoryDialog() {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        SQLiteDatabase db = dbHelper.open();

        // update message object
        DebugLog.log("Message status: " + message.getStatus());
        // The current message is saved first so that it appears in the list loaded next. The
        // message must be non-null here.
        message.save(db);

        List items = Payment.loadAll(db);
        dbHelper.close();

        HistoryClickListener historyClickListener = new HistoryClickListener(this);
        View contentView;
        // An empty history shows a single text line instead of a list.
        if (items.size() > 0) {
            contentView = new ListView(this);
            ((ListView)contentView).setAdapter(new PurchaseHistoryAdapter(this, items));
        }
        else {
            contentView = dialogFactory.createTextView();
            ((TextView)contentView).setText(ResourceManager.getString(this, "history_is_empty", new String[0]));
        }

        Dialog dialog = dialogFactory.createContentDialog(
                ResourceManager.getString(this, "purchase_history", new String[0]),
                new String[]{"ok", null, null},
                contentView,
                historyClickListener);

        dialog.setOnCancelListener(new HistoryCancelListener(this));
        return dialog;
    }
	
	private Dialog createCartDialog() {
		// Features are set on the factory before the dialog is created so that the factory applies
		// them to it.
		dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", service.getFooterText());
		dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", service.getAltButtonText());
		Drawable image;
        // choose logo for buy dialog
		int logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
        // -1 means no custom logo was passed; the bundled cart image is used instead.
        if (logoResId != -1) {
            image = getResources().getDrawable(logoResId);
            Analytics.setParam("custom image", "true");
        } else {
            image = ResourceManager.getDrawable(this, "cart");
            Analytics.setParam("custom image", "false");
        }
		Dialog createdDialog = dialogFactory.createImageDialog(
				getIntent().getStringExtra(EXTRA_DISPLAY_STRING),
				image,
				cartClickListener);
		createdDialog.setOnCancelListener(new CartCancelListener(this));
		return createdDialog;
	}

	private Dialog createTermsDialog() {
		TermsClickListener termsClickListener = new TermsClickListener(this);
		String[] buttonTexts =
				new String[] {
						ResourceManager.getString(this, (service != null && service.getType() == 4) ? "back" : "accept_and_buy", new String[0]),
						ResourceManager.getString(this, "terms_and_conditions", new String[0]),
						null
				};
		String language = getResources().getConfiguration().locale.getLanguage();
		String text = service.getLocalizedTermsText();
		// The default text replaces the localized one when no localized text exists or the device
		// language is "en". For example, "de" with a localized text keeps the localized text.
		if (service.getTermsText() != null && (text == null || "en".equals(language))) {
			text = service.getTermsText();
		}
		Dialog createdDialog = dialogFactory.createButtonDialog(text, buttonTexts,termsClickListener);
		createdDialog.setOnCancelListener(new TermsCancelListener(this));
		return createdDialog;
	}

	private Dialog createAcceptDialog(int from) {
		AcceptClickListener acceptClickListener = new AcceptClickListener(this);

		String[] buttonTexts =
				new String[] {
						ResourceManager.getString(this, (service != null && service.getType() == 4) ? "ok" : "accept_and_buy", new String[0]),
						null,
						dialogFactory.isBackButtonEnabled() ? ResourceManager.getString(this, "back", new String[0]) : null
				};

		// Hide all buttons
		if (from == -1) {
			buttonTexts = new String[] { null, null, null };
		}

		String language = getResources().getConfiguration().locale.getLanguage();
		String text = service.getLocalizedAcceptText();
		if (service.getAcceptText() != null && (text == null || "en".equals(language))) {
			text = service.getAcceptText();
		}

		Dialog createdDialog = dialogFactory.createButtonDialog(text, buttonTexts,acceptClickListener);
		createdDialog.setOnCancelListener(new AcceptCancelListener(this, from));
		return createdDialog;
	}

	private Dialog createVerizonSuccessDialog() {
		VerizonClickListener verizonSuccessClickListener = new VerizonClickListener(this);
		String[] buttonTexts =
				new String[] {
						ResourceManager.getString(this, "ok", new String[0]),
						null,
						null
				};

		RelativeLayout container = new RelativeLayout(this);


		// Message text describing what was just purchased
		PriceOption option = service.getPrice(creditPriceIndex);
		String pt = option.getPriceText();
		if (TextUtils.isEmpty(pt)) {
			pt = option.getAmount() + " " + option.getCurrency();
		}
		String text =
			ResourceManager.getString(
				this,
				"verizon_success",
	            new String[] {displayString, pt, message == null ? "NULL" : message.getPaymentCode()});


		// The text view needs an id so that the history button can be placed BELOW it in the
		// RelativeLayout.
		int textViewId = 301;
		TextView textView = new TextView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textView.setText(Html.fromHtml(text));
		textView.setLayoutParams(params);
		textView.setId(textViewId);

		Button historyButton = new Button(this);
		historyButton.setText(Html.fromHtml("<u><font color=\"#91F44B\">" + ResourceManager.getString(this, "see_purchase_history", new String[0]) + "</font></u>"));
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, textViewId);
		historyButton.setLayoutParams(buttonLayoutParams);
		historyButton.setBackgroundDrawable(null);
		historyButton.setPadding(0, 0, 0, 0);
		historyButton.setOnClickListener(new VerizonButtonListener(this));

		container.addView(textView);
		container.addView(historyButton);

		Dialog createdDialog = dialogFactory.createContentDialog(null, buttonTexts, container, verizonSuccessClickListener);

		createdDialog.setOnCancelListener(new VerizonCancelListener(this));
		return createdDialog;
	}

	private Dialog createCardStateDialog() {
        final CardState[] states = CardState.getAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String stateId = actionDialog != null ? actionDialog.getValue("__state__") : null;
        int checkedIndex = -1;

        String[] titles = new String[states.length+1];
        String[] subtitles = new String[states.length+1];

        // Index 0 is the "not applicable" entry, so each state sits one place after its position
        // in states.
        titles[0] = ResourceManager.getString(this, "cc_card_state_na", new String[0]);
        int i = 0;
        for (CardState state : states) {
            // value must be equal to state id at index+1
            titles[i+1] = state.getName();
            // Codes match case-insensitively and the first match wins. With no match nothing is
            // checked (-1).
            if (checkedIndex == -1 && stateId != null && stateId.equalsIgnoreCase(state.code)) {
                checkedIndex = i + 1;
            }
            i++;
        }

        // special case for empty string
        if (checkedIndex == -1 && stateId != null && stateId.equals("")) {
            checkedIndex = 0;
        }

		builder.setSingleChoiceItems(new ChoiceAdapter(this, titles, subtitles), checkedIndex, new CardStateClickListener(this)).
				setOnCancelListener(new CardStateCancelListener(this));

		Dialog createdDialog = builder.create();
		// The feature is requested after create() but before the dialog is first shown, while the
		// window content is not yet installed.
		createdDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return createdDialog;
	}

	private Dialog createPriceChoiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		int n = service.getPriceCount();
		String[] titles = new String[n];
		String[] subtitles = new String[n];
		for (int i = 0; i < n; i++) {
			PriceOption priceOption = service.getPrice(i);
			titles[i] = priceOption.getTitle();
			subtitles[i] = priceOption.getSubtitle();
		}

		// The second-to-last option is preselected, for example index 2 of 4. With one option,
		// index 0 is chosen.
		int checkedItem = Math.max(0, service.getPriceCount() - 2);
		builder.setSingleChoiceItems(
				new ChoiceAdapter(this, titles, subtitles),
				checkedItem,
				new PriceClickListener(this)).
				setOnCancelListener(new PriceCancelListener(this));

		Dialog createdDialog = builder.create();
		createdDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		return createdDialog;
	}

	@Override
	public void onServiceFetchFailure(IOException e) {
		DebugLog.log("ObbeliaActivity.onServiceFetchFailure");
		fetching = false;

        int exceptionCode = -1;

        Map<String, String> params = getAnalyticsParams();

		// Mostly we have some known types of exceptions
		String text;
		ObbeliaException fe;

		if (e instanceof ObbeliaException) {
			fe = (ObbeliaException)e;
            exceptionCode = fe.getErrorCode();
            switch (exceptionCode) {
				case -73:
                    Analytics.logEvent("Fetching failed (no network)", params);
                	text = ResourceManager.getString(this, "fetching_fail_no_network", new String[0]);
					break;
				case -72:
                    Analytics.logEvent("Fetching failed (airplane mode)", params);
					text = ResourceManager.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
					break;
				case -71:
                    Analytics.logEvent("Fetching failed (no SIM)", params);
					text = ResourceManager.getString(this, "fetching_fail_no_sim", new String[0]);
					break;
                // The server's reason text is shown to the user as it is, not a bundled string.
                case -9:
                    Analytics.logEvent("Fetching failed (disabled country)", params);
                    // Returns reason directly
                    text = fe.getReason();
                    break;
				case -7:
                    Analytics.logEvent("Fetching failed (cant detect MCC and MNC)", params);
					text = ResourceManager.getString(this, "fetching_fail_unknown_simop", new String[0]);
					break;
				case -2:
                    Analytics.logEvent("Fetching failed (no data)", params);
                    text = ResourceManager.getString(this, "fetching_fail_no_data", new String[0]);
                    break;
                case 5:
                case 6:
                case 31:
                case 32:
                case 51:
                    Analytics.logEvent("Fetching failed (unsupported country)", params);
                    text = ResourceManager.getString(this, "fetching_fail_unsupported_country", new String[0]);
                    break;
                case 7:
                case 72:
                    Analytics.logEvent("Fetching failed (unsupported network)", params);
                    text = ResourceManager.getString(this, "fetching_fail_unsupported_network", new String[0]);
                    break;
                default:
                    Analytics.logEvent("Fetching failed (generic)", params);
					text = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
					break;
			}
            params.put("Reason", fe.getReason());
			Logger.warning("Service fetch failed: " + fe.getReason(), fe);
		} else {
            params.put("Reason", "IO error: " + e.getMessage());
            Analytics.logEvent("Fetching failed (generic)", params);
			text = ResourceManager.getString(this, "fetching_fail_generic", new String[0]);
			Logger.warning("Service fetch failed", e);
		}

        DebugLog.log("onServiceFetchFailure flurry: " + params.toString());

		// If the device and the flag allow it, a failed fetch falls back to a placeholder widget
		// payment. The error code is passed on to the widget dialog.
		if (DeviceInfo.canUseWidget(this) &&
				Widget.enabled) {
			// Create a placeholder service from the app's serviceId and appSecret
			service = Widget.createService(serviceId, appSecret);
			fetchingErrorCode = exceptionCode;
			startWidgetPayment();
		} else {
			removeDialog(DIALOG_LOADING);
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();

			// Report mcc/mnc on errors
			MccMnc mccMnc = DeviceInfo.getMccMnc(this);
            params.put("mcc", Integer.toString(mccMnc.mcc));
			params.put("mnc", Integer.toString(mccMnc.mnc));
			Analytics.logEvent("Fetching failed", params);

			// The user sees a short toast, then the caller gets billing status 3.
			finishWithFailure();
		}
	}

	@Override
	public void onServiceFetched(DialogModel service) {
		DebugLog.log("ObbeliaActivity.onServiceFetched");

        String type = "unknown";
        switch (service.getType()) {
            case 0:
                type = "SMS";
            break;
            case 1:
                type = "DCB";
            break;
            case 3:
                type = "WIDGET";
            break;
            case 4:
                type = "CCB";
            break;
        }
        Analytics.setParam("service type", type);

        this.service = service;

		fetching = false;
		fetchingErrorCode = 0;

		// Widget services skip the multiplier, the service start and the price dialogs.
		if (service.getType() == 3) {
			startWidgetPayment();
			return;
		}

		// 1.0 means no change. Any other value is applied to every price option before the service
		// bundle is built below, so the bundle carries the multiplied values.
		if (creditsMultiplier != 1.0) {
            Logger.info(String.format("Set credits multiplier to %.2f", Double.valueOf(creditsMultiplier)));
            for (int i = 0; i < service.getPriceCount(); i++) {
                PriceOption option = service.getPrice(i);
                option.applyMultiplier(creditsMultiplier);
            }
        }
		startService(new Intent(ObbeliaActivity.this, ObbeliaService.class).putExtra("com.obbelia.android.extra.SERVICE", service.toBundle()));

		if (service.hasVirtualCredits()) {
			// With virtual credits the default choice is the second-to-last option, the same as in
			// the price choice dialog.
			creditPriceIndex = Math.max(0, service.getPriceCount() - 2);
		}

		removeDialog(DIALOG_LOADING);

        // Product type 1 (non-consumable) cannot be combined with virtual credits, so the payment
        // ends at once.
        if (service.hasVirtualCredits() && productType == 1) {
            Logger.error("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
            onPaymentProcessed(message);
            return;
        }

		if (service.hasCreditsInfo()) {
			new UpdateThread(this).start();
		}

		DebugLog.log("Price count: " + service.getPriceCount());

        // With no price options, no dialog is shown here.
        if (service.getPriceCount() > 0) {
            if (service.getType() == 4) {
				showDialog(DIALOG_PROCESSING);

				// Build and call message
				buildMessage();

				// The payment step starts 500 ms after the message is built, while the processing
				// dialog is up.
				handler.postDelayed(new PaymentDelayTask(this), 500);

            } else if (service.isVerizon()) {
				showDialog(DIALOG_PROCESSING);
				handler.postDelayed(new PriceDelayTask(this), 500);
			} else {
				DebugLog.log("Show payment dialog");
				removeDialog(DIALOG_LOADING);
				showDialog(DIALOG_CART);
				Analytics.logEvent("Payment dialog displayed", getAnalyticsParams());
			}
		}
	}

    @Override
    public void finish() {
        // Every finish path records the finish key, when one was supplied, in the shared
        // preferences before closing.
        if (uiFinishKey != null) {
            SharedPreferences prefs = getSharedPreferences("com.obbelia.android.PREFS", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(uiFinishKey, true);
            EditorCompat.applyEditor(editor);
        }
        super.finish();
    }

    private void startWidgetPayment() {
		// Placeholder price for widget payments
		PriceOption priceOption = new PriceOption();
		priceOption.setCreditAmount("0");
		priceOption.setCreditValue("0");
		priceOption.setCurrency("EUR");
		priceOption.setAmount("0.00");
		priceOption.setVatIncluded(true);
		priceOption.setCreditName("unknown");
		priceOption.setDisplayString("unknown");

		priceOption.setSku(sku);
		service.addPrice(priceOption);
		PaymentBuilder builder = new PaymentBuilder(service);
		builder.setDeviceData(DeviceInfo.getDeviceData(this)).setPrice(priceOption);
        builder.setProduct(productName, 0);
		message = builder.build();
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.open();
		// The message is stored before the widget dialog opens, and that dialog reads it.
		message.save(db);
		dbHelper.close();

		showDialog(DIALOG_WIDGET);
	}

	@Override
	public void onPaymentProcessed(Payment message) {
		DebugLog.log("activity.onPaymentProcessed(Message)");
        removeDialog(DIALOG_LOADING);

        if (message != null) {
            Analytics.setParam("message status", Integer.toString(message.getStatus()));
        }

        // The result handling runs on the UI thread. runOnUiThread() runs it immediately when
        // already called on that thread.
        runOnUiThread(
			new PaymentProcessedTask(this, message)
		);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.obbelia.android.key.FETCHING", fetching);
		outState.putInt("com.obbelia.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
        outState.putString("com.obbelia.android.extra.SERVICE_ID", serviceId);
        outState.putString("com.obbelia.android.extra.APP_SECRET", appSecret);
		outState.putString(EXTRA_DISPLAY_STRING, displayString);
		if (service != null) {
            outState.putBundle("com.obbelia.android.bundle.SERVICE", service.toBundle());
			// The price index is saved only together with the service. Otherwise the restore reads
			// the default of 0.
			outState.putInt("com.obbelia.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
		}
		if (actionDialog != null) {
			Bundle bundle1 = actionDialog.saveState();
			outState.putBundle("com.obbelia.android.bundle.ACTION_DIALOG_BUILDER", bundle1);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DebugLog.log("configuration changed");
	}
	
	public void finishPurchased() {
        removeDialog(DIALOG_WIDGET);

        Intent intent = new Intent();
        intent.putExtra(RESULT_BILLINGSTATUS, 4);
		intent.putExtra(RESULT_PRODUCT_NAME, productName);
        intent.putExtra(RESULT_SERVICE_ID, this.serviceId);
        setResult(RESULT_OK, intent);

        // resultSent makes sure the result is sent at most once across finishPurchased() and
        // cancelPurchase().
        if (!resultSent) {
            Payment.sendResult(this,
                4,
                serviceId,
                productName);
            resultSent = true;
        }
        finish();
    }

    public void cancelPurchase(boolean notifyDeveloper) {
        removeDialog(DIALOG_WIDGET);

        // Unsuccessful return
        Intent intent = new Intent();
        intent.putExtra(RESULT_BILLINGSTATUS, 0);
		intent.putExtra(RESULT_PRODUCT_NAME, productName);
        intent.putExtra(RESULT_SERVICE_ID, serviceId);
        setResult(RESULT_CANCELED, intent);

        DebugLog.log("activity.cancel()");
        if (!resultSent) {
            Payment.sendResult(this,
                0,
                serviceId,
                productName);
            resultSent = true;
        }
        finish();
    }

	public void finishWithFailure() {
        removeDialog(DIALOG_WIDGET);

		// Failure returns RESULT_OK with billing status 3, so callers must read BILLINGSTATUS
		// rather than the result code. This result is sent regardless of resultSent.
		setResult(
		    RESULT_OK,
		    new Intent()
       		    .putExtra(RESULT_PRODUCT_NAME, productName)
               	.putExtra(RESULT_BILLINGSTATUS, 3)
		);
        Payment.sendResult(this,
                3,
                serviceId,
                productName);
        finish();
	}

    /*
    Second step of payment pushed by user.
     */
    final void proceedWithPayment() {
        // Without a built message or a bound service there is nothing to confirm, so the purchase
        // is cancelled.
        if (message == null || obbeliaService == null) {
            cancelPurchase(true);
            return;
        }

        // Without a finish key, the later finish and cancel paths will not send the result
        // themselves.
        if (uiFinishKey == null) {
            // no finish key - mark result as sent
            resultSent = true;
        }

        obbeliaService.confirmPayment(message);
    }

	final void tearDown() {
		DebugLog.log("ObbeliaActivity.tearDown()");

		removeDialog(DIALOG_LOADING);

		if (serviceFetcher != null) {
			// Remove listener from the fetcher
			serviceFetcher.setListener((ServiceListener) null);
			serviceFetcher = null;
		}
		// The service is stopped only while this instance is still its listener, compared by hash
		// code. Otherwise a newer instance owns it.
		if (obbeliaService != null && obbeliaService.getListener() != null
				&& obbeliaService.getListener().hashCode() == ((Object) this).hashCode()) {
			// Remove listener too and stop service
			obbeliaService.setListener((PaymentListener) null);

			obbeliaService.stopSelf();
			obbeliaService = null;
		}
	}

	@Override
	public void onActionReady(FieldsAction action, Payment message, int requestSessionId) {
		// Callbacks tagged with another session id are ignored. That covers a request from a
		// replaced instance, or any request made before onPaymentAccepted() set the id to 0.
		if (sessionId == requestSessionId) {
			removeDialog(DIALOG_LOADING);

			if (action.getNextUrl() != null) {
				// One more step required
				if (actionDialog != null) {
					actionDialog.setStatus(null);
				}

				// Hide current dialog
				removeDialog(DIALOG_ACTION);

				// Go and do other payment step
				obbeliaService.loadAction(action.getNextUrl());
			} else if (action.getSuccessMessage() != null) {
				// Transaction is completed
				if (actionDialog != null) {
					actionDialog.setStatus(null);
				}

				// Hide current dialog
				removeDialog(DIALOG_ACTION);

				// The status is read from the activity's own message, not from the callback
				// argument. Status 2 reopens the action dialog with the success text instead of
				// finishing.
				if (this.message.getStatus() == 2) {
                    actionDialog.getValues().put("__success__", action.getSuccessMessage());

					// Restore dialog
					showDialog(DIALOG_ACTION);
				} else {
					Toast.makeText(this, action.getSuccessMessage(), Toast.LENGTH_LONG).show();

					finish();
				}
			} else if (action.getError() != null) {
				// Show errors to the user
				if (actionDialog != null) {
					actionDialog.setError(action.getError());
				}
				Toast.makeText(this, action.getError(), Toast.LENGTH_LONG).show();
			} else {
				if (message != null) {
					if (actionDialog != null) {
						actionDialog.setStatus(null);
					}
					finish();
				} else {
					// Set network error to UI if present
					if (actionDialog != null) {
						actionDialog.setError("network");
					}
				}
			}
		}
	}

	@Override
	public void onPaymentError(ObbeliaException e) {
		String prKey;
		int errCode = e.getErrorCode();

		// -2 and -73 share the connection-error text. Any unlisted code shows the generic text.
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

		String text = ResourceManager.getString(this, prKey, new String[0]);
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActionDialogReady(ActionDialogBuilder builder) {
		actionDialog = builder;

		// Update image drawable
		int logoResId = getIntent().getIntExtra(ObbeliaActivity.EXTRA_ICON_RESOURCE_ID, -1);
        if (logoResId != -1) {
            actionDialog.setIcon(logoResId);
        }

		if (service.isVerizon()) {
			PriceOption option = service.getPrice(creditPriceIndex);

			String pt = option.getPriceText();
			if (TextUtils.isEmpty(pt)) {
				pt = option.getAmount() + " " + option.getCurrency();
			}

			String text;
			// For example, displayString "Gold" gives "Gold. " followed by the bold price line and
			// a small grey tax note.
			if (TextUtils.isEmpty(displayString)) {
				text = "";
			} else {
				text = displayString + ". ";
			}

			text += "<b><big>" + ResourceManager.getString(this, "pay_verizon", new String[] {pt}) + "</big></b>";
			text += " <small><font color=\"#a0a0a0\">(" + ResourceManager.getString(this, "tax_may_apply", new String[0]) + ")</font></small>";
			actionDialog.setDescription(text);
		}

		if (service.getType() == 4) {
			// Hide progress dialog
			removeDialog(DIALOG_PROCESSING);
		}

		// Show dialog from here;
		removeDialog(DIALOG_ACTION);
		showDialog(DIALOG_ACTION);
	}

    // collects common analytic params
    final Map<String, String> getAnalyticsParams() {
        // A fresh map is returned on each call, so callers may add keys without affecting each
        // other.
        Map<String, String> params = new HashMap<String, String>();
        params.put("service id", serviceId);
        params.put("credits multiplier", Double.toString(creditsMultiplier));
        params.put("sku", sku);
        return params;
    }

    private void buildMessage() {
        // Without a bound service no message is built, and the existing message is kept.
        if (obbeliaService == null) {
            return;
        }

        PaymentBuilder builder = new PaymentBuilder(service);
        builder.setPriceIndex(creditPriceIndex);
        builder.setDeviceData(DeviceInfo.getDeviceData(this));
        builder.setProduct(productName, productType);

        if (displayString == null) {
			displayString = service.getPrice(creditPriceIndex).getDisplayString();
		}

        // set exact pricepoint for CC payments
		if (service.getType() == 4 && (priceAmount != null || priceCurrency != null)) {
			builder.setExactPrice(priceAmount, priceCurrency);
		}
        message = builder.build();
    }

	final void onPaymentAccepted() {
		if (obbeliaService == null || message == null) {
			return;
		}

        // The counter starts at 1 and never issues 0, so zeroing the id makes onActionReady() drop
        // every callback already in flight.
        sessionId = 0; // ignore pending action callbacks
		obbeliaService.startPayment(message);

        // track purchase details
        Analytics.setParam("currency", message.getCurrency());
        Analytics.setParam("user id", message.getUserId());
        Analytics.setParam("virtual credits", Boolean.toString(service.hasVirtualCredits()));

        // A non-zero double opt-in value is reported as "true".
        String announceTo = Boolean.toString(message.getDoubleOptIn() != 0);
		MccMnc mccMnc = DeviceInfo.getMccMnc(this);
        String mcc = Integer.toString(mccMnc.mcc);
        String mnc = Integer.toString(mccMnc.mnc);

        Map<String, String> params = getAnalyticsParams();
		params.put("Double opt-in",  announceTo);
        params.put("mcc", mcc);
        params.put("mnc", mnc);

		// Not reported for CCB payments
		if (service.getType() != 4) {
			Analytics.logEvent("Payment accepted", params);
		}
	}

	final void refreshPayment() {
		// The message is rebuilt first so that the current price index is the one paid.
		buildMessage();
        onPaymentAccepted();
    }

    final void showPurchaseHistory() {
		Obbelia.getPurchaseHistory(this, PURCHASE_HISTORY_REQUEST_CODE);
    }

}
