/*
 * Holds a form's fields and builds a scrolling dialog from them, acting itself as click, cancel
 * and event listener. toBundle and the Bundle constructor carry the whole form across recreation,
 * recording each field by index and class name. prepareDialog clears every listener list before
 * each showing, so listeners must be added after it. Accepting validates all fields, then rebuilds
 * params and writes remembered values to shared preferences before notifying the click listeners.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A form dialog sent by the server: a message, its fields and accept and cancel buttons. Accepting
 * checks every field, collects the values by param, remembers the fields that ask for it and tells
 * the click listeners; cancelling tells the cancel listeners.
 */
public class DialogWrapper implements View.OnClickListener, DialogInterface.OnCancelListener, EventListener {
	/**
	 * View ids for field widgets start at 1000 and only grow, shared by every form in the process.
	 */
	private static int nextViewId = 1000;

	private String message;
	private ArrayList fields;
	private String acceptButton;
	private String cancelButton;
	private boolean showIcon;
	/**
	 * -1 means no resource was given; createDialog then loads the cart drawable.
	 */
	private int iconResource = -1;
	/**
	 * Filled by onClick on accept and cleared there first, so values from an earlier accept do not
	 * linger; setParam writes here too.
	 */
	private Map<String, String> params = new HashMap<String, String>();
	private ArrayList clickListeners = new ArrayList();
	private ArrayList cancelListeners = new ArrayList();
	private ArrayList eventListeners = new ArrayList();
	private Dialog dialog;
	/**
	 * The scroll view built by createDialog. It is null before that, which makes toBundle use
	 * saveState instead of reading widgets.
	 */
	private View formView;

	DialogWrapper(String message, ArrayList fields, String acceptButton, String cancelButton, boolean showIcon) {
		this.message = message;
		this.fields = fields;
		this.acceptButton = acceptButton;
		this.cancelButton = cancelButton;
		this.showIcon = showIcon;
	}

	/**
	 * For forms that build their own views, such as the card dialogs of CcbActionDialogBuilder.
	 */
	protected DialogWrapper() {
		this(null, new ArrayList(), null, null, false);
	}

	public DialogWrapper(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.key.TEXT"), new ArrayList(),
				bundle.getString("com.obbelia.android.key.ACCEPT"),
				bundle.getString("com.obbelia.android.key.CANCEL"),
				bundle.getBoolean("com.obbelia.android.key.SHOW_ICON"));
		iconResource = bundle.getInt("com.obbelia.android.key.ICON", -1);
		int count = bundle.getInt("com.obbelia.android.key.COUNT");
		// Fields are read back by index from 0 to COUNT-1; a type name not listed here is skipped,
		// so that field is dropped.
		for (int i = 0; i < count; i++) {
			Bundle data = bundle.getBundle("com.obbelia.android.key.FIELD" + i);
			String type = bundle.getString("com.obbelia.android.key.FIELD_TYPE" + i);
			if ("HtmlTextField".equals(type)) {
				fields.add(new HtmlTextField(data));
			} else if ("WebViewField".equals(type)) {
				fields.add(new WebViewField(data));
			} else if ("EditTextField".equals(type)) {
				fields.add(new EditTextField(data));
			} else if ("CheckBoxField".equals(type)) {
				fields.add(new CheckBoxField(data));
			} else if ("RadioChoiceField".equals(type)) {
				fields.add(new RadioChoiceField(data));
			} else if ("SpinnerChoiceField".equals(type)) {
				fields.add(new SpinnerChoiceField(data));
			}
		}
	}

	/**
	 * While the dialog is up, each field saves what the user has entered so far.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.key.TEXT", message);
		bundle.putString("com.obbelia.android.key.ACCEPT", acceptButton);
		bundle.putString("com.obbelia.android.key.CANCEL", cancelButton);
		bundle.putBoolean("com.obbelia.android.key.SHOW_ICON", showIcon);
		bundle.putInt("com.obbelia.android.key.ICON", iconResource);
		bundle.putInt("com.obbelia.android.key.COUNT", fields.size());
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			// The simple class name is what the Bundle constructor matches on, so renaming a field
			// class stops it from being restored.
			bundle.putString("com.obbelia.android.key.FIELD_TYPE" + i, field.getClass().getSimpleName());
			bundle.putBundle("com.obbelia.android.key.FIELD" + i,
					formView != null ? field.collectState(formView) : field.saveState());
		}
		return bundle;
	}

	public Dialog createDialog(Activity activity, DialogFactory factory) {
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		if (showIcon) {
			ImageView icon = new ImageView(activity);
			if (iconResource != -1) {
				icon.setImageResource(iconResource);
			} else {
				icon.setImageDrawable(ResourceLoader.getDrawable(activity, "cart"));
			}
			form.addView(icon);
		}
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			// Web view fields report to this wrapper, whose onEvent forwards to the event
			// listeners.
			if (field instanceof WebViewField) {
				((WebViewField) field).setListener(this);
			}
			form.addView(field.createView(activity, factory));
		}
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(form);
		// Kept so that validate, readValue and collectState can find widgets by id later.
		formView = scroll;
		String accept = acceptButton != null ? acceptButton : ResourceLoader.getString(activity, "ok");
		String cancel = cancelButton != null ? cancelButton : ResourceLoader.getString(activity, "cancel");
		// The middle label is null, and this wrapper is passed in to receive the button clicks.
		dialog = factory.createButtonsDialog(message, new String[] { accept, null, cancel }, scroll, this);
		return dialog;
	}

	/**
	 * Runs before each showing; the caller adds its listeners again afterwards.
	 */
	public final void prepareDialog(Activity activity, Dialog dialog, DialogFactory factory) {
		this.dialog = dialog;
		// Clearing here keeps listeners from piling up when the same wrapper is shown again.
		clickListeners.clear();
		cancelListeners.clear();
		eventListeners.clear();
		// Cancelling reaches onCancel and then the cancel listeners, including the cancel that
		// onClick makes for non-accept buttons.
		dialog.setOnCancelListener(this);
		onDialogShown(activity, dialog, factory);
	}

	/**
	 * Called each time the dialog is about to show.
	 */
	public void onDialogShown(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Outcome of the step the form sent: a success (type may be null) or a failure of that type.
	 */
	public void onSuccess(String type) {
	}

	public void onFailure(String type) {
	}

	public final void addListener(DialogInterface.OnClickListener listener) {
		clickListeners.add(listener);
	}

	public final void addListener(DialogInterface.OnCancelListener listener) {
		cancelListeners.add(listener);
	}

	public final void addListener(EventListener listener) {
		eventListeners.add(listener);
	}

	/**
	 * Setting an icon resource also turns the icon on.
	 */
	public void setIconResource(int resourceId) {
		this.iconResource = resourceId;
		this.showIcon = true;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * The values collected when the form was last accepted.
	 */
	public Map<String, String> getParams() {
		return params;
	}

	public String getParam(String name) {
		return getParams().get(name);
	}

	public void setParam(String name, String value) {
		getParams().put(name, value);
	}

	@Override
	public final void onClick(View v) {
		// Id 4 is the accept button; any other button id cancels the dialog.
		if (v.getId() != 4) {
			dialog.cancel();
			return;
		}
		boolean valid = true;
		for (int i = 0; i < fields.size(); i++) {
			// Uses &= rather than && so every field is validated and each failing one shows its
			// error, not only the first.
			valid &= ((FormField) fields.get(i)).validate(formView);
		}
		if (!valid) {
			// On any failure, params and stored values stay as they were and no listener is
			// called.
			return;
		}
		SharedPreferences.Editor editor = v.getContext().getSharedPreferences("com.obbelia.android.PREFS",
				Context.MODE_PRIVATE).edit();
		params.clear();
		for (int i = 0; i < fields.size(); i++) {
			FormField field = (FormField) fields.get(i);
			String value = field.readValue(formView);
			// Fields without a param, or whose widget is not found, are left out.
			if (field.getParam() != null && value != null) {
				params.put(field.getParam(), value);
				if (field.isRemember()) {
					// Stored under field_ plus the param, the key getStoredValue reads back.
					editor.putString("field_" + field.getParam(), value);
				}
			}
		}
		// All remembered values go through one editor and are written together before the
		// listeners run.
		EditorCompat.apply(editor);
		confirm();
	}

	/**
	 * Tells the click listeners that the form was accepted with the values in getParams.
	 */
	final void confirm() {
		// Listeners receive the dialog and BUTTON_POSITIVE, and read the values through getParams.
		for (int i = 0; i < clickListeners.size(); i++) {
			((DialogInterface.OnClickListener) clickListeners.get(i)).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		for (int i = 0; i < cancelListeners.size(); i++) {
			((DialogInterface.OnCancelListener) cancelListeners.get(i)).onCancel(dialog);
		}
	}

	@Override
	public final void onEvent(String event) {
		for (int i = 0; i < eventListeners.size(); i++) {
			((EventListener) eventListeners.get(i)).onEvent(event);
		}
	}

	/**
	 * The value last accepted for param in a field that remembers it, or null.
	 */
	static String getStoredValue(Context context, String param) {
		return context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE)
				.getString("field_" + param, null);
	}

	static synchronized int newViewId() {
		// Post-increment: the first call returns 1000 and the next 1001; synchronized so
		// concurrent callers get distinct ids.
		return nextViewId++;
	}
}
