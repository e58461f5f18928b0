/*
 * Builds a dialog description, either by parsing the children of an <action> element or by
 * restoring a DialogWrapper from a Bundle, and hands it back through the callback's error path
 * when executed. The XML constructor feeds each recognized child tag into a DialogBuilder and
 * keeps the built wrapper. toBundle stores that wrapper under the WRAPPER key, which the Bundle
 * constructor reads back, so both must agree on the key. Parameters are ignored.
 */
package com.obbelia.android;

import android.os.Bundle;
import android.text.InputType;

import com.obbelia.android.lib.model.ListCallback;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DcbDialogAction implements Action {
	private DialogWrapper wrapper;

	public DcbDialogAction(Bundle bundle) {
		Bundle dcbBundle = bundle.getBundle("com.obbelia.android.bundle.WRAPPER");
		this.wrapper = new DialogWrapper(dcbBundle);
	}

	/**
	 * Expects the parser on the <action> start tag and leaves it on the matching end tag; every
	 * child handler must consume its whole element so that the next END_TAG the loop meets is
	 * </action>.
	 */
	public DcbDialogAction(XmlPullParser xpp)
			throws XmlPullParserException, IOException {

		int event;

		DialogBuilder builder = new DialogBuilder();

		// parsing is expected to start on the <action> tag
		if (xpp.getEventType() != XmlPullParser.START_TAG
				|| !"action".equalsIgnoreCase(xpp.getName())) {
			String contents = "DcbDialogAction(XmlPullParser) : current tag is <"
					+ xpp.getName() + "> instead of <action>";
		}

		while ((event = xpp.next()) != XmlPullParser.END_TAG
				&& event != XmlPullParser.END_DOCUMENT) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xpp.getName();

			// Tag names match without regard to case; nextText reads the element's text and moves
			// to its end tag.
			if (name.equalsIgnoreCase("text")) {
				builder.setText(xpp.nextText());
			} else if (name.equalsIgnoreCase("webview")) {
				builder.setWebView(xpp.nextText());
			} else if (name.equalsIgnoreCase("input")) {
				String label = xpp.getAttributeValue(null, "label");
				String param = xpp.getAttributeValue(null, "param");
				String value = xpp.getAttributeValue(null, "value");
				String pattern = xpp.getAttributeValue(null, "pattern");
				String errorLabel = xpp.getAttributeValue(null, "error_label");
				// Missing attributes fall back to defaults: compact and remember are true, and the
				// input type is plain text.
				boolean compact = Util.getBooleanAttribute(xpp, "compact",
						true);
				boolean remember = Util.getBooleanAttribute(xpp, "remember",
						true);
				int inputType = Util.getIntAttribute(xpp, "type", InputType.TYPE_CLASS_TEXT);
				builder.addInput(label, param, value, pattern, errorLabel, inputType,
						remember, compact);
				Util.skipElement(xpp);
			} else if (name.equalsIgnoreCase("checkbox")) {
				String label = xpp.getAttributeValue(null, "label");
				String param = xpp.getAttributeValue(null, "param");
				String errorLabel = xpp.getAttributeValue(null, "error_label");
				boolean checked = Util.getBooleanAttribute(xpp, "checked", false);
				boolean remember = Util.getBooleanAttribute(xpp, "remember",
						true);
				// Expected state is encoded as 0 when absent or unrecognized, 1 for "true" and 2
				// for "false", compared without case, so expected="FALSE" gives 2.
				int expected = 0;
				String expectedAsString = xpp.getAttributeValue(null,
						"expected");
				if ("true".equalsIgnoreCase(expectedAsString)) {
					expected = 1;
				}
				if ("false".equalsIgnoreCase(expectedAsString)) {
					expected = 2;
				}
				builder.addCheckbox(label, param, checked, expected, errorLabel,
						remember);
				Util.skipElement(xpp);
			} else if (name.equalsIgnoreCase("radiogroup")) {
				String param = xpp.getAttributeValue(null, "param");
				String errorLabel = xpp.getAttributeValue(null, "error_label");
				// Selection defaults to index 0 and expected to -1 when the attributes are
				// missing.
				int selected = Util.getIntAttribute(xpp, "selected", 0);
				int expected = Util.getIntAttribute(xpp, "expected", -1);
				boolean remember = Util.getBooleanAttribute(xpp, "remember",
						true);
				// parseOptions consumes the radiogroup's children up to its end tag, so no
				// skipElement is needed here.
				ChoiceOption[] options = parseOptions(xpp, "radiobutton");
				builder.addRadioGroup(param, options, selected,
						expected, errorLabel, remember);
			} else if (name.equalsIgnoreCase("select")) {
				String param = xpp.getAttributeValue(null, "param");
				String errorLabel = xpp.getAttributeValue(null, "error_label");
				int selected = Util.getIntAttribute(xpp, "selected", 0);
				int expected = Util.getIntAttribute(xpp, "expected", -1);
				boolean remember = Util.getBooleanAttribute(xpp, "remember",
						true);
				ChoiceOption[] options = parseOptions(xpp, "option");
				builder.addSelect(param, options, selected,
						expected, errorLabel, remember);
			} else if (name.equalsIgnoreCase("accept_button")) {
				builder.setAcceptButton(xpp.nextText());
			} else if (name.equalsIgnoreCase("cancel_button")) {
				builder.setCancelButton(xpp.nextText());
			} else if (name.equalsIgnoreCase("show_icon")) {
				builder.showIcon();
				Util.skipElement(xpp);
			} else {
				String debugText = "DcbDialogAction(XMLPullParser) : unexpected tag \""
						+ name + "\"";
				Util.skipElement(xpp);
			}
		}
		this.wrapper = builder.build();
	}

	/**
	 * Collects a label/value option for every child element named tag, in document order, stopping
	 * at the first END_TAG, which is the group's own once each option has been skipped; an empty
	 * group yields an empty array.
	 */
	private static ChoiceOption[] parseOptions(XmlPullParser xpp, String tag)
			throws XmlPullParserException, IOException {
		ArrayList result = new ArrayList();
		for (int event = xpp.next(); ((event != XmlPullParser.END_TAG) && (event != XmlPullParser.END_DOCUMENT)); event = xpp.next()) {
			if (xpp.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = xpp.getName();
			if (name.equalsIgnoreCase(tag)) {
				String label = xpp.getAttributeValue(null, "label");
				String value = xpp.getAttributeValue(null, "value");
				result.add(new ChoiceOption(label, value));
				Util.skipElement(xpp);
			}

		}
		return (ChoiceOption[]) result.toArray(new ChoiceOption[result.size()]);
	}

	@Override
	public void execute(ServiceConfig config, Message message, ListCallback callback) {
		// The dialog reaches the caller only through onPaymentError; execute does nothing else.
		callback.onPaymentError(wrapper);
	}

	@Override
	public void addParam(ActionParam param) {
	}

	@Override
	public String getName() {
		return "DCB Dialog";
	}

	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.NAME", "DCB Dialog");
		bundle.putString("com.obbelia.android.bundle.TYPE", "ui_dialog");
		// A null wrapper leaves out the WRAPPER entry.
		if (this.wrapper != null) {
			bundle.putBundle("com.obbelia.android.bundle.WRAPPER",
					this.wrapper.toBundle());
		}
		String str = "bundle: " + bundle.toString();
		return bundle;
	}
}
