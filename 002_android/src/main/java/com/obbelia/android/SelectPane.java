/*
 * Spinner-based form field: createView preselects the option matching the value stored for param,
 * builds the spinner and an optional hidden error label, and records their generated ids.
 * readValue, collectState and validate later look those ids up in the dialog view, so they work
 * only after createView has run on the same instance. saveState and the Bundle constructor
 * round-trip every field, which lets the pane survive being rebuilt.
 */
package com.obbelia.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Shows a spinner of options. readValue returns the chosen option's value for param. An error label
 * is shown when the chosen index differs from expected.
 */
public class SelectPane extends FormField
{
	private String param;
	private ChoiceOption[] options;
	private int selected;
	/**
	 * Index the user must choose for validate to pass; -1 means any choice is accepted.
	 */
	private int expected;
	private String errorLabel;
	private boolean remember;
	/**
	 * Both ids start as View.NO_ID; until createView assigns them, findViewById finds nothing and
	 * the methods that use them take their fallback paths.
	 */
	private int spinnerId = View.NO_ID;
	private int errorViewId = View.NO_ID;

	protected SelectPane(String param, ChoiceOption[] options, int selected, int expected, String errorLabel,
						 boolean remember)
	{
		this.param = param;
		this.options = options;
		this.selected = selected;
		this.expected = expected;
		this.errorLabel = errorLabel;
		this.remember = remember;
	}

	/**
	 * Rebuilds the pane from a Bundle written by saveState. Options are stored as COUNT plus
	 * LABELn/VALUEn pairs, so both methods must use the same keys. A missing EXPECTED key reads as
	 * -1, which turns validation off.
	 */
	protected SelectPane(Bundle extras)
	{
		param = extras.getString("com.obbelia.android.key.PARAM");
		selected = extras.getInt("com.obbelia.android.key.SELECTED");
		expected = extras.getInt("com.obbelia.android.key.EXPECTED", -1);
		errorLabel = extras.getString("com.obbelia.android.key.ERROR_LABEL");
		remember = extras.getBoolean("com.obbelia.android.key.REMEMBER");
		int count = extras.getInt("com.obbelia.android.key.COUNT");
		options = new ChoiceOption[count];
		for (int i = 0; i < count; i++)
		{
			options[i] = new ChoiceOption(extras.getString("com.obbelia.android.key.LABEL" + i),
										  extras.getString("com.obbelia.android.key.VALUE" + i));
		}
	}

	@Override
	public View createView(Context context, DialogFactory factory)
	{
		String currentValue = DialogWrapper.getStoredValue(context, param);

		Logger.debug("stored valie: "+currentValue);

		// A stored value wins over the selected index passed in; for example, stored "b" with
		// option values a, b, c sets selected to 1. No match leaves selected as it was.
		if (!TextUtils.isEmpty(currentValue))
		{
			for (int i = 0; i < options.length; i++)
			{
				if (currentValue.equals(options[i].value))
				{
					selected = i;
					break;
				}
			}
		}

		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(0, ResourceManager.dpToPx(context, 8.0F), 0, ResourceManager.dpToPx(context, 8.0F));
		Spinner spinner = factory.createSpinner();
		// The id is kept so readValue, collectState and validate can find this spinner again in the
		// dialog view.
		spinnerId = DialogWrapper.newViewId();
		spinner.setId(spinnerId);
		String[] optionLabels = new String[options.length];
		for (int i = 0; i < optionLabels.length; i++)
		{
			optionLabels[i] = options[i].label;
		}
		ArrayAdapter<String> adapter = new SelectPaneAdapter(this, context,
				android.R.layout.simple_spinner_item, optionLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// An out-of-range selected, such as -1, is skipped, leaving the spinner on its default
		// first item.
		if (0 <= selected && selected < options.length)
		{
			spinner.setSelection(selected);
		}
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(spinner);

		// The error label starts GONE and only validate shows it; with no errorLabel no id is
		// assigned, so validate returns true.
		if (errorLabel != null)
		{
			TextView errorLabelTextView = new TextView(context);
			errorLabelTextView.setTextColor(Color.RED);
			errorLabelTextView.setText(errorLabel);
			errorViewId = DialogWrapper.newViewId();
			errorLabelTextView.setId(errorViewId);
			errorLabelTextView.setVisibility(View.GONE);
			layout.addView(errorLabelTextView);
		}

		return layout;
	}

	@Override
	public String getParam()
	{
		return param;
	}

	@Override
	public String readValue(View view)
	{
		Spinner spinner = (Spinner) view.findViewById(spinnerId);
		if (spinner == null)
		{
			Logger.error("SelectPane.getValue(View) : spinner isn't found");
			return null;
		}
		// The spinner position indexes options directly, because the adapter was built from the
		// same array in the same order.
		return options[spinner.getSelectedItemPosition()].value;
	}

	@Override
	public Bundle collectState(View dialogView)
	{
		Spinner spinner = (Spinner) dialogView.findViewById(spinnerId);
		if (spinner != null)
		{
			// Copying the live position into selected makes the saved Bundle reflect the user's
			// current choice rather than the initial one.
			selected = spinner.getSelectedItemPosition();
		}
		return saveState();
	}

	@Override
	public Bundle saveState()
	{
		Bundle base = new Bundle();
		base.putString("com.obbelia.android.key.PARAM", param);
		base.putInt("com.obbelia.android.key.SELECTED", selected);
		base.putInt("com.obbelia.android.key.EXPECTED", expected);
		base.putString("com.obbelia.android.key.ERROR_LABEL", errorLabel);
		base.putBoolean("com.obbelia.android.key.REMEMBER", remember);
		base.putInt("com.obbelia.android.key.COUNT", options.length);
		// Example: two options give LABEL0, VALUE0, LABEL1 and VALUE1, with COUNT 2.
		for (int i = 0; i < options.length; i++)
		{
			base.putString("com.obbelia.android.key.LABEL" + i, options[i].label);
			base.putString("com.obbelia.android.key.VALUE" + i, options[i].value);
		}
		return base;
	}

	@Override
	public boolean validate(View baseView)
	{
		Spinner spinner = (Spinner) baseView.findViewById(spinnerId);
		TextView errorLabelTextView = (TextView) baseView.findViewById(errorViewId);

		// Missing views, as before createView runs or when no error label was built, count as
		// valid.
		if (errorLabelTextView == null || spinner == null)
		{
			return true;
		}

		if (this.expected == -1 || TextUtils.isEmpty(errorLabel))
		{
			return true;
		}

		// Example: expected 2 with position 2 hides the label and passes; position 0 shows it and
		// fails.
		if (spinner.getSelectedItemPosition() == this.expected)
		{
			errorLabelTextView.setVisibility(View.GONE);
			return true;
		}
		else
		{
			errorLabelTextView.setVisibility(View.VISIBLE);
			return false;
		}
	}

	@Override
	public boolean isRemember()
	{
		return remember;
	}
}
