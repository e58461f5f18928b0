/*
 * Sends a fixed SMS to a short code when executed, and also hosts the static factories that turn
 * an action's Bundle or XML element back into the matching Action type. fromBundle dispatches on
 * the TYPE key that each action writes in toBundle. fromXml dispatches on the element's type
 * attribute and reads the remaining attributes itself. Triggers are built separately through
 * parseTrigger.
 */
package com.obbelia.android;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import org.xmlpull.v1.XmlPullParser;

public final class MoAction implements Action {
	private final String shortcode, content, name;

	/**
	 * Recreates an action from the Bundle produced by its toBundle; an unrecognized or missing
	 * TYPE throws IllegalArgumentException.
	 */
	public static Action fromBundle(Context context, ServiceConfig config,
			Bundle bundle) {
		// The ActionFactory check comes first, so a bundle with RESPONSE_TYPE 3 goes there even
		// when its TYPE is http_request; a missing RESPONSE_TYPE counts as 1 and does not match.
		String type = bundle.getString("com.obbelia.android.bundle.TYPE");
		// ActionFactory's own actions come back from it.
		if ("ui_predefined".equalsIgnoreCase(type)
				|| bundle.getInt("com.obbelia.android.bundle.RESPONSE_TYPE", 1) == 3)
			return ActionFactory.fromBundle(context, config, bundle);
		if ("http_request".equalsIgnoreCase(type))
			return new HttpRequestAction(context, bundle);
		if ("payment".equalsIgnoreCase(type))
			return new PaymentAction(bundle);
		if ("trigger".equalsIgnoreCase(type))
			return new TriggerAction(context, config, bundle);
		if ("mo".equalsIgnoreCase(type))
			return new MoAction(bundle);
		if ("ui_prompt".equalsIgnoreCase(type))
			return new ProcessingAction(bundle);
		if ("ui_dialog".equalsIgnoreCase(type))
			return new DcbDialogAction(bundle);
		throw new IllegalArgumentException("xpp contains an unknown action");
	}

	/**
	 * Reads the attributes of the current <action> element; only the ui_dialog branch advances the
	 * parser, consuming the element's children. Returns null when dialog parsing fails and throws
	 * IllegalArgumentException for any other type, including trigger.
	 */
	public static Action fromXml(Context context, XmlPullParser xpp) {
		String type = xpp.getAttributeValue(null, "type");
		if ("http_request".equalsIgnoreCase(type)) {
			String url = xpp.getAttributeValue(null, "url");
			String method = xpp.getAttributeValue(null, "method");
			String name = xpp.getAttributeValue(null, "name");
			String responseTypeStr = xpp.getAttributeValue(null, "response");
			int responseType;
			// DCB_XML, a missing attribute and any unrecognized value all give type 1; only
			// UNKNOWN gives 0.
			if ("DCB_XML".equalsIgnoreCase(responseTypeStr)) {
				responseType = 1;
			} else if ("UNKNOWN".equalsIgnoreCase(responseTypeStr)) {
				responseType = 0;
			} else {
				responseType = 1;
			}
			return new HttpRequestAction(context, url, method, name,
					responseType);
		}
		if ("payment".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String status = xpp.getAttributeValue(null, "status");
			return new PaymentAction(name, status);
		}
		if ("mo".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String shortCode = xpp.getAttributeValue(null, "shortcode");
			String content = xpp.getAttributeValue(null, "content");
			return new MoAction(name, shortCode, content);
		}
		if ("ui_prompt".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String param = xpp.getAttributeValue(null, "param");
			String pattern = xpp.getAttributeValue(null, "pattern");
			String label = xpp.getAttributeValue(null, "label");
			String errorLabel = xpp.getAttributeValue(null, "error_label");
			String displayError = xpp.getAttributeValue(null, "display_error");
			// remember stays true when the attribute is absent or empty; otherwise only "true", in
			// any case, keeps it true.
			boolean remember = true;
			String rememberString = xpp.getAttributeValue(null, "remember");
			if (!TextUtils.isEmpty(rememberString)) {
				remember = Boolean.parseBoolean(rememberString);
			}
			// input_type must be a decimal integer; an unparsable value leaves plain text.
			int inputType = InputType.TYPE_CLASS_TEXT;
			String inputTypeStr = xpp.getAttributeValue(null, "input_type");
			if (!TextUtils.isEmpty(inputTypeStr)) {
				try {
					inputType = Integer.parseInt(inputTypeStr);
				} catch (NumberFormatException e) {
					String str = "invalid inputType:" + inputTypeStr;
				}
			}
			return new ProcessingAction(name, param, pattern, label, errorLabel,
					displayError, remember, inputType);
		}
		if ("ui_dialog".equalsIgnoreCase(type)) {
			try {
				return new DcbDialogAction(xpp);
			} catch (Exception ex) {
				Logger.logException(ex);
				return null;
			}
		}
		throw new IllegalArgumentException("xpp contains an unknown action "
				+ type);
	}

	/**
	 * Builds a trigger from its type and pattern attributes with no reactions; reactions are added
	 * through addReaction.
	 */
	public static TriggerAction parseTrigger(XmlPullParser xpp) {
		String type = xpp.getAttributeValue(null, "type");
		String pattern = xpp.getAttributeValue(null, "pattern");
		return new TriggerAction(type, pattern);
	}

	public MoAction(String name, String shortcode, String content) {
		this.name = name;
		this.shortcode = shortcode;
		this.content = content;
	}

	/**
	 * Reads the same keys that toBundle writes, so the two must keep matching key names.
	 */
	public MoAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"),
				bundle.getString("com.obbelia.android.bundle.SHORTCODE"),
				bundle.getString("com.obbelia.android.bundle.CONTENT"));
	}

	@Override
	public void execute(ServiceConfig config,
			Message message, ListCallback callback) {
		String str = "Sending message to number: " + shortcode + " with content: "
				+ content;
		// Sends content to shortcode; the callback and message are not used.
		Util.sendSms(shortcode, content, null);
	}

	@Override
	public void addParam(ActionParam param) {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.SHORTCODE", shortcode);
		bundle.putString("com.obbelia.android.bundle.CONTENT", content);
		bundle.putString("com.obbelia.android.bundle.TYPE", "mo");
		return bundle;
	}
}
