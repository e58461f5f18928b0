/*
 * Builds dark-themed dialogs and form widgets in code, with no layout files. Each dialog method
 * starts from createBaseDialog, which sets a translucent inset window background and removes the
 * title. It then assembles nested LinearLayout, RelativeLayout or FrameLayout trees and sets them
 * as content. Buttons come from three private style helpers: gradient primary, dark secondary and
 * flat tertiary. Fixed ids such as 4, 6 and 5 mark the primary, secondary and tertiary buttons, so
 * a shared OnClickListener or a caller can tell them apart. setFeature stores footer text,
 * alternative button text and a reverse-order flag, which the dialog methods read at build time.
 */
package com.obbelia.android;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Holds one Context and three feature settings. Every factory method builds fresh views on that
 * Context, so one instance can create many dialogs. Each result reflects the feature values
 * current at the moment of the call.
 */
public final class DialogFactory {

    // /////////////////////////////////////////////////////////////////////////
    // Fields

    private Context context;

    /**
     * HTML footer for the payment dialog, set through setFeature. A null or empty value hides the
     * footer view there.
     */
    private String footerText = null;
    
    /** Text of the alternative button on the payment dialog */
    private String altButtonText = null;
    
    /**
     * When true, createButtonsDialog lays its buttons out in reverse, with the primary button
     * last. It is set through setFeature and read by no other method.
     */
    private boolean reverseButtonOrder = false;

    // /////////////////////////////////////////////////////////////////////////
    // Ctor

    public DialogFactory(Context context) {
        this.context = context;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Dialog Factories

    public final Dialog createCustomDialog(final String aMessageText,
                                           final String[] aButtonTexts,
                                           final View aCustomView) {
        // Exactly three entries are required, one per button slot; any other length returns null
        // instead of a dialog. A null entry leaves that slot's button out of the row.
        if (aButtonTexts.length != 3) {
            return null;
        }
        // createBaseDialog requests the no-title window feature, which the platform accepts only
        // before content is set. It therefore has to run before the setContentView call at the
        // end.
        Dialog dialog = this.createBaseDialog();

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        if (aMessageText != null) {
            TextView infoText = new TextView(context);
            // The message is parsed as HTML, so tags in it are rendered rather than shown
            // literally.
            infoText.setText(Html.fromHtml(aMessageText));
            infoText.setTextColor(Color.WHITE);
            infoText.setTextSize(14);
            infoText.setBackgroundColor(0xff252525);
            infoText.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            infoText.setPadding(dpToPixels(12), dpToPixels(10),
                    dpToPixels(12), dpToPixels(8));
            layout.addView(infoText);
        }
        // Despite its name, this row holds the buttons. The logo is laid over it later through the
        // FrameLayout.
        LinearLayout poweredByLinearLayout = new LinearLayout(context);
        poweredByLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The 93dp left padding keeps the buttons away from the left edge, where the logo
        // ImageView is overlaid in the FrameLayout below.
        poweredByLinearLayout.setPadding(dpToPixels(93), dpToPixels(0), dpToPixels(24),
                dpToPixels(9));
        poweredByLinearLayout
                .setLayoutParams(new LinearLayout.LayoutParams(
                        LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT, 0.0f));
        // With a weight sum of 1.0, the child weights act as fractions of the spare width rather
        // than as relative shares.
        poweredByLinearLayout.setWeightSum(1.0f);
        poweredByLinearLayout.setGravity(Gravity.CENTER);

        ImageView poweredByImageView = new ImageView(context);
        LinearLayout.LayoutParams poweredByLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.5f);
        Drawable poweredByDrawable = ResourceLoader.getDrawable(context, "powered");
        poweredByImageView.setPadding(dpToPixels(13), dpToPixels(9), dpToPixels(9),
                dpToPixels(9));
        poweredByImageView.setImageDrawable(poweredByDrawable);
        poweredByImageView.setLayoutParams(poweredByLayoutParams);

        LinearLayout.LayoutParams primaryButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.25f);
        Button primaryButton = createPrimaryButton();
        primaryButton.setLayoutParams(primaryButtonParams);
        // Ids 4, 6 and 5 mark the primary, secondary and tertiary buttons in every dialog built
        // here. No listener is attached in this method, so a caller reacts to clicks by finding
        // the buttons through these ids.
        primaryButton.setId(4);
        primaryButton.setOnClickListener(null);
        // The button is always created but joins the row only when its text is non-null. For
        // example, {"Buy", null, "Cancel"} yields two buttons, primary then tertiary.
        if (aButtonTexts[0] != null) {
            primaryButton.setText(aButtonTexts[0]);
            poweredByLinearLayout.addView(primaryButton);
        }

        // This params object is shared by the secondary and tertiary buttons, so any margin or
        // weight change applies to both. With WRAP_CONTENT widths, weights only split leftover
        // space: 0.25 + 0.2 + 0.2 = 0.65 of the 1.0 weight sum, so 35% of the spare width stays
        // empty.
        LinearLayout.LayoutParams secondaryButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.2f);
        secondaryButtonParams.setMargins(dpToPixels(9), 0, 0, 0);
        Button secondaryButton = createSecondaryButton();
        secondaryButton.setLayoutParams(secondaryButtonParams);
        secondaryButton.setId(6);
        secondaryButton.setOnClickListener(null);
        if (aButtonTexts[1] != null) {
            secondaryButton.setText(aButtonTexts[1]);
            poweredByLinearLayout.addView(secondaryButton);
        }

        Button tertiaryButton = createSecondaryButton();
        tertiaryButton.setLayoutParams(secondaryButtonParams);
        tertiaryButton.setId(5);
        tertiaryButton.setOnClickListener(null);
        if (aButtonTexts[2] != null) {
            tertiaryButton.setText(aButtonTexts[2]);
            poweredByLinearLayout.addView(tertiaryButton);
        }

        // Weight 1.0 lets the custom view take the vertical space left after the button frame,
        // whose row carries weight 0.
        LinearLayout.LayoutParams customViewParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        customViewParams.setMargins(dpToPixels(9), dpToPixels(9),
                dpToPixels(9), dpToPixels(9));
        // aCustomView must not be null, because its layout params are replaced unconditionally;
        // any params it had before are lost.
        aCustomView.setLayoutParams(customViewParams);

        // A FrameLayout draws its children in the order they are added. The logo, added second,
        // sits on top of the button row at its left, vertically centred.
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(poweredByLinearLayout);
        frameLayout.addView(poweredByImageView, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // Top to bottom, the vertical layout holds the optional message, the custom view, then the
        // frame with the buttons and logo.
        layout.addView(aCustomView);
        layout.addView(frameLayout);
        // The 1px padding on each side equals the stroke width createBaseDialog draws around the
        // window background, so children do not cover that border.
        layout.setId(9);
        layout.setPadding(1, 1, 1, 1);

        dialog.setContentView(layout);

        return dialog;
    }

    /**
     * Shows an indeterminate spinner beside aText. The dialog has no buttons, so dismissal is left
     * to the caller or to the back key, which cancels a Dialog by default.
     */
    public final Dialog createProgressDialog(final String aText) {
        Dialog dialog = this.createBaseDialog();
        final int cPadding = 12;

        TextView label = new TextView(context);
        // Id 1 lets a caller find the label and change its text while the dialog is showing.
        label.setId(1);
        label.setText(aText);
        label.setTextSize(14);
        label.setTextColor(Color.WHITE);
        label.setPadding(dpToPixels(cPadding), 0, 0, 0);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);

        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The spinner is fixed at 48dp square, and the label fills the rest of the row's width.
        progressLayout.addView(progressBar, dpToPixels(48),
                dpToPixels(48));
        progressLayout.addView(label, LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        progressLayout.setPadding(dpToPixels(cPadding),
                dpToPixels(cPadding), dpToPixels(cPadding),
                dpToPixels(cPadding));
        // Keeps the dialog at least 250dp wide even for a short message.
        progressLayout.setMinimumWidth(dpToPixels(250));

        // addContentView appends to the window's content instead of replacing it. The window is
        // still empty here, so the result is one layout, as with setContentView.
        dialog.addContentView(progressLayout, new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));

        return dialog;
    }

    /**
     * Like createCustomDialog, but the buttons are evenly weighted in a row under the custom view,
     * and all three are wired to aListener so one handler can tell them apart by id. setFeature's
     * reverse-order flag changes the row order. Returns null unless aButtonTexts has exactly three
     * entries.
     */
    public final Dialog createButtonsDialog(final String aText, final String[] aButtonTexts,
                                            final View aCustomView,
                                            OnClickListener aListener) {
        if (aButtonTexts.length != 3) {
            return null;
        }
        Dialog dialog = this.createBaseDialog();

        // main layout
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        // text message
        if (aText != null) {
            TextView infoText = new TextView(context);
            infoText.setText(Html.fromHtml(aText));
            infoText.setTextColor(Color.WHITE);
            infoText.setTextSize(14);
            infoText.setBackgroundColor(0xff252525);
            infoText.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            infoText.setPadding(dpToPixels(12), dpToPixels(10),
                    dpToPixels(12), dpToPixels(8));
            layout.addView(infoText);
        }
        // The secondary and tertiary buttons share this object, with a 9dp left gap; the primary
        // uses primaryButtonParams without the gap. Three weights of 0.3333 add up to 0.9999 of
        // the 1.0 sum, so nearly all spare width is split evenly among the buttons.
        LinearLayout.LayoutParams secondaryButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0.3333f);
        secondaryButtonParams.setMargins(dpToPixels(9), 0, 0, 0);
        // The primary button gets its own params object. Margin changes to the shared secondary
        // params, including the right margin added in reversed order, therefore never reach it.
        LinearLayout.LayoutParams primaryButtonParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // 12dp left and right, 9dp top and 14dp bottom padding around the row; the reversed branch
        // applies the same values again.
        buttonLayout.setPadding(dpToPixels(12), dpToPixels(9),
                dpToPixels(12), dpToPixels(14));
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
        buttonLayout.setWeightSum(1.0f);
        buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        Button primaryButton = createPrimaryButton();
        primaryButton.setLayoutParams(primaryButtonParams);
        primaryButton.setId(4);
        // Listeners are attached before the null-text checks. A button left out of the row is
        // never shown, so its listener never fires.
        primaryButton.setOnClickListener(aListener);
        Button secondaryButton = createSecondaryButton();
        secondaryButton.setLayoutParams(secondaryButtonParams);
        secondaryButton.setId(6);
        secondaryButton.setOnClickListener(aListener);
        Button tertiaryButton = createSecondaryButton();
        tertiaryButton.setLayoutParams(secondaryButtonParams);
        tertiaryButton.setId(5);
        tertiaryButton.setOnClickListener(aListener);

        // text for buttons
        if (aButtonTexts[0] != null) {
            primaryButton.setText(aButtonTexts[0]);
            buttonLayout.addView(primaryButton);
        }
        if (aButtonTexts[1] != null) {
            secondaryButton.setText(aButtonTexts[1]);
            buttonLayout.addView(secondaryButton);
        }
        if (aButtonTexts[2] != null) {
            tertiaryButton.setText(aButtonTexts[2]);
            buttonLayout.addView(tertiaryButton);
        }
        // Reversal clears the row built above and adds the same button objects back in tertiary,
        // secondary, primary order, so the primary ends up last. For example, {"Pay", null,
        // "Cancel"} gives Cancel, then Pay.
        if (reverseButtonOrder) {
            buttonLayout.removeAllViews();
            LinearLayout.LayoutParams reversedRowParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0.3333f);
            // This changes the params object already attached to the secondary and tertiary
            // buttons, giving both a 9dp right margin as well as the 9dp left margin. The primary
            // button keeps no margins.
            secondaryButtonParams.setMargins(dpToPixels(9), 0, dpToPixels(9), 0);
            if (aButtonTexts[2] != null) {
                // Whatever params are set on the row here, the call further down replaces them
                // with FILL_PARENT width, WRAP_CONTENT height and weight 0, as in normal order.
                buttonLayout.setLayoutParams(reversedRowParams);
                buttonLayout.addView(tertiaryButton);
            }
            if (aButtonTexts[1] != null) {
                buttonLayout.setLayoutParams(reversedRowParams);
                buttonLayout.addView(secondaryButton);
            }
            if (aButtonTexts[0] != null) {
                buttonLayout.setLayoutParams(reversedRowParams);
                buttonLayout.addView(primaryButton);
            }
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonLayout.setPadding(dpToPixels(12), dpToPixels(9),
                    dpToPixels(12), dpToPixels(14));
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
            buttonLayout.setWeightSum(1.0f);
            buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // The custom view takes all leftover height with weight 1.0. Its margins here are 12dp,
        // against 9dp in createCustomDialog.
        LinearLayout.LayoutParams customViewParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        customViewParams.setMargins(dpToPixels(12), dpToPixels(12),
                dpToPixels(12), dpToPixels(12));
        aCustomView.setLayoutParams(customViewParams);
        layout.addView(aCustomView);
        layout.addView(buttonLayout);
        layout.setId(9);
        layout.setPadding(1, 1, 1, 1);


        // build the dialog
        dialog.setContentView(layout);

        return dialog;
    }

    /**
     * Shows aText as HTML in a WebView above a RelativeLayout of buttons. The primary button is
     * centred at the top, then a separator line, then two flat buttons at the left and the logo at
     * the right. Every button is created and wired to aListener; a null text only hides its button
     * with GONE.
     */
    public final Dialog createWebDialog(final String aText,
                                        final String[] aButtonTexts,
                                        OnClickListener aListener) {
        // Exactly three button texts are needed; any other length returns null before any view is
        // built.
        if (aButtonTexts.length != 3) {
            return null;
        }
        WebView webView = new WebView(context);
        webView.getSettings().setDefaultFontSize(14);
        webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        // A transparent WebView background lets the dialog's grey window background show behind
        // the page.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The minimum height is 200 raw pixels, not converted from dp like the other sizes in this
        // class.
        webView.setMinimumHeight(200);

        if (aText != null) {
            // Each occurrence of the colour literal #EF4136, in that exact case, is swapped for
            // #91F44B before display. Other spellings pass through unchanged.
            String text = aText.replaceAll("#EF4136", "#91F44B");
            StringBuilder stringBuilder = new StringBuilder();
            // Wraps the whole page in a font tag whose colour is built from 0xffaaaaaa. Red, green
            // and blue are each 0xaa, so the tag reads rgb(170,170,170).
            stringBuilder.append("<font color=\"rgb(").append(Color.red(0xffaaaaaa))
                    .append(",").append(Color.green(0xffaaaaaa)).append(",")
                    .append(Color.blue(0xffaaaaaa)).append(")\">").append(text)
                    .append("</font>");
            // The page is loaded with an empty base URL and explicit text/html in UTF-8. With a
            // null aText nothing is loaded, and the WebView stays blank at its minimum height.
            webView.loadDataWithBaseURL("", stringBuilder.toString(),
                    "text/html", "UTF-8", "");
        }

        // The WebView is wrapped so that the weighted, margined LinearLayout params can go on the
        // frame further down.
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.addView(webView);

        if (aButtonTexts.length != 3) {
            return null;
        }
        Dialog dialog = createBaseDialog();

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout buttonLayout = new RelativeLayout(context);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
        buttonLayout.setPadding(dpToPixels(12), dpToPixels(9),
                dpToPixels(12), dpToPixels(14));

        Button primaryButton = createPrimaryButton();
        RelativeLayout.LayoutParams primaryButtonParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The primary button sits centred at the top of the row. Its id 4 is what the separator's
        // BELOW rule refers to.
        primaryButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        primaryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // The placeholder text and GONE visibility stay unless a real text is given. The view
        // still exists either way, so the id-based rules can refer to it.
        primaryButton.setText("NULL");
        primaryButton.setId(4);
        primaryButton.setOnClickListener(aListener);
        primaryButton.setVisibility(View.GONE);
        primaryButton.setLayoutParams(primaryButtonParams);
        // At least 60dp wide, however short the label.
        primaryButton.setMinimumWidth(dpToPixels(60));
        if (aButtonTexts[0] != null) {
            // primaryButtonParams is the object already attached to the button. The bottom margin
            // set here still takes effect when the layout runs.
            primaryButtonParams.setMargins(0, 0, 0, dpToPixels(12));
            primaryButton.setText(aButtonTexts[0]);
            primaryButton.setVisibility(View.VISIBLE);
        }

        ImageView separatorImage = new ImageView(context);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 1);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        separatorParams.addRule(RelativeLayout.BELOW, 4);
        // Id 101 is the anchor that the two lower buttons and the logo use in their BELOW rules.
        separatorImage.setId(101);
        separatorImage.setImageDrawable(new ColorDrawable(0xff4d4d4d));
        separatorImage.setLayoutParams(separatorParams);

        // Both lower buttons use the flat tertiary style. In createButtonsDialog, the secondary
        // slot uses the dark gradient style instead.
        Button secondaryButton = createTertiaryButton();
        RelativeLayout.LayoutParams secondaryButtonParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        secondaryButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        secondaryButtonParams.addRule(RelativeLayout.BELOW, 101);
        secondaryButtonParams.topMargin = dpToPixels(10);
        secondaryButton.setLayoutParams(secondaryButtonParams);
        secondaryButton.setText("NULL");
        secondaryButton.setId(6);
        secondaryButton.setVisibility(View.GONE);
        secondaryButton.setOnClickListener(aListener);
        if (aButtonTexts[1] != null) {
            secondaryButton.setText(aButtonTexts[1]);
            secondaryButton.setVisibility(View.VISIBLE);
        }

        Button tertiaryButton = createTertiaryButton();
        RelativeLayout.LayoutParams tertiaryButtonParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The tertiary button sits to the right of the id-6 button. Both are under the separator
        // with a 10dp top margin.
        tertiaryButtonParams.addRule(RelativeLayout.RIGHT_OF, 6);
        tertiaryButtonParams.addRule(RelativeLayout.BELOW, 101);
        tertiaryButtonParams.topMargin = dpToPixels(10);
        tertiaryButton.setLayoutParams(tertiaryButtonParams);
        tertiaryButton.setText("NULL");
        tertiaryButton.setId(5);
        tertiaryButton.setVisibility(View.GONE);
        tertiaryButton.setOnClickListener(aListener);
        if (aButtonTexts[2] != null) {
            tertiaryButton.setText(aButtonTexts[2]);
            tertiaryButton.setVisibility(View.VISIBLE);
        }

        ImageView poweredByImageView = new ImageView(context);
        RelativeLayout.LayoutParams poweredByLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The logo is pinned to the right edge, on the same line as the two flat buttons.
        poweredByLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredByLayoutParams.addRule(RelativeLayout.BELOW, 101);
        poweredByLayoutParams.topMargin = dpToPixels(10);
        poweredByImageView.setLayoutParams(poweredByLayoutParams);
        poweredByImageView.setImageDrawable(ResourceLoader.getDrawable(context, "powered"));

        // RelativeLayout resolves rule ids only among its own children, so all five views that the
        // rules name go into this one layout.
        buttonLayout.addView(primaryButton);
        buttonLayout.addView(separatorImage);
        buttonLayout.addView(secondaryButton);
        buttonLayout.addView(tertiaryButton);
        buttonLayout.addView(poweredByImageView);

        // Weight 1.0 gives the web content the leftover height. Margins are 12dp on every side
        // except the bottom, where the button row's 9dp top padding follows.
        LinearLayout.LayoutParams webLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        webLayoutParams.setMargins(dpToPixels(12), dpToPixels(12),
                dpToPixels(12), 0);
        frameLayout.setLayoutParams(webLayoutParams);

        mainLayout.addView(frameLayout);
        mainLayout.addView(buttonLayout);
        // Id 9 is also the root id in createCustomDialog and createButtonsDialog.
        mainLayout.setId(9);

        dialog.setContentView(mainLayout);
        return dialog;
    }

    /**
     * Builds the pay dialog as one RelativeLayout chained by id rules. It holds, in order:
     * optional header text, a hidden dropdown-style button, icon and title, a billing line, the
     * pay button, footer text, an info button, an optional alternative button and the logo. All
     * buttons share aListener. footerText and altButtonText are read here, so later setFeature
     * calls do not change a dialog already built.
     */
    public final Dialog createPaymentDialog(final String aText,
                                            final Drawable aIcon, OnClickListener aListener) {
        // /////////////////////////////////////////////////////////////////////
        // Main layout
        RelativeLayout mainLayout = new RelativeLayout(context);
        // These are LinearLayout params because mainLayout becomes a child of the vertical
        // MaxSizeLayout. Weight 1.0 lets it take the height below the optional header text.
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1.0f);
        mainLayoutParams.setMargins(dpToPixels(12), dpToPixels(12),
                dpToPixels(12), dpToPixels(10));
        mainLayout.setLayoutParams(mainLayoutParams);

        // /////////////////////////////////////////////////////////////////////
        // Dropdown-styled button, hidden by default
        StateListDrawable backgroundDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states all match. Focused therefore wins
        // over pressed, and the empty set, added last, is the fallback.
        backgroundDrawable.addState(new int[]{android.R.attr.state_focused},
                ResourceLoader.getDrawable(context, "dropdown_focused.9"));
        backgroundDrawable.addState(new int[]{android.R.attr.state_pressed},
                ResourceLoader.getDrawable(context, "dropdown_pressed.9"));
        backgroundDrawable.addState(new int[]{},
                ResourceLoader.getDrawable(context, "dropdown.9"));

        // No text is set here, and the button starts out GONE. A caller can find it by id 7 to
        // fill it in and show it.
        Button infoButton = new Button(context);
        infoButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        infoButton.setBackgroundDrawable(backgroundDrawable);
        infoButton.setPadding(dpToPixels(16), dpToPixels(8),
                dpToPixels(24), dpToPixels(8));
        infoButton.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams infoButtonParams = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        infoButtonParams.bottomMargin = dpToPixels(10);
        // The button sits at the top of the layout, stretched between both sides. The icon is
        // placed below it through id 7.
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        infoButton.setLayoutParams(infoButtonParams);
        infoButton.setId(7);
        infoButton.setVisibility(View.GONE);
        infoButton.setOnClickListener(aListener);

        // /////////////////////////////////////////////////////////////////////
        // App icon
        ImageView appIcon = new ImageView(context);
        RelativeLayout.LayoutParams appIconLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        appIconLayoutParams.addRule(RelativeLayout.BELOW, 7);
        appIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        appIcon.setId(10);
        // The 12dp right margin is the gap between the icon and the title text to its right.
        appIconLayoutParams.setMargins(0, dpToPixels(2), dpToPixels(12), 0);
        appIcon.setLayoutParams(appIconLayoutParams);
        appIcon.setImageDrawable(aIcon);

        // /////////////////////////////////////////////////////////////////////
        // App name
        TextView appName = new TextView(context);
        RelativeLayout.LayoutParams appNameLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        appNameLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 10);
        appNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, 10);
        // A -4dp top margin lifts the title slightly above the icon's top edge.
        appNameLayoutParams.setMargins(0, dpToPixels(-4), 0, 0);
        appName.setLayoutParams(appNameLayoutParams);
        appName.setId(8);
        appName.setTextSize(18);
        appName.setTypeface(Typeface.DEFAULT_BOLD);
        appName.setTextColor(Color.WHITE);
        appName.setText(ResourceLoader.getString(context, "pay"));

        // /////////////////////////////////////////////////////////////////////
        // Phone bill
        TextView phoneBill = new TextView(context);
        RelativeLayout.LayoutParams phoneBillLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        phoneBillLayoutParams
                .addRule(RelativeLayout.BELOW, 8);
        // Below the title and left-aligned with it, so the text lines keep their own column to the
        // right of the icon.
        phoneBillLayoutParams.addRule(RelativeLayout.ALIGN_LEFT,
                8);
        phoneBill.setLayoutParams(phoneBillLayoutParams);
        phoneBill.setId(1);
        phoneBill.setText(ResourceLoader.getString(context, "phone_bill"));
        phoneBill.setTextSize(12);
        phoneBill.setTextColor(0xffaaaaaa);

        // /////////////////////////////////////////////////////////////////////
        // Paybutton
        FrameLayout flPayButtonWrapper = new FrameLayout(context);
        RelativeLayout.LayoutParams payButtonWrapperLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        payButtonWrapperLayoutParams
                .addRule(RelativeLayout.BELOW, 1);
        // Aligned left and right with the id-1 text, the wrapper is exactly as wide as that line.
        // The pay button inside keeps its own width and sits at the wrapper's left.
        payButtonWrapperLayoutParams
                .addRule(RelativeLayout.ALIGN_LEFT, 1);

        payButtonWrapperLayoutParams
                .addRule(RelativeLayout.ALIGN_RIGHT, 1);
        payButtonWrapperLayoutParams.setMargins(0, dpToPixels(12), 0,
                dpToPixels(12));
        flPayButtonWrapper.setId(103);
        flPayButtonWrapper.setLayoutParams(payButtonWrapperLayoutParams);

        // The padding set below replaces the primary style's padding with 16dp on the sides and
        // 10dp top and bottom.
        Button payButton = createPrimaryButton();
        int verticalPadding = dpToPixels(10);
        int horizontalPadding = dpToPixels(16);
        payButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        payButton.setId(4);
        payButton.setOnClickListener(aListener);
        payButton.setText(ResourceLoader.getString(context, "accept_and_buy"));
        flPayButtonWrapper.addView(payButton, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT));

        // /////////////////////////////////////////////////////////////////////
        // Separator
        ImageView separator = new ImageView(context);
        RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 1);
        separatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        separatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Placed below the pay-button wrapper, id 103. Id 101 repeats the web dialog's separator
        // id, but rule ids here are looked up only within this layout.
        separatorLayoutParams.addRule(RelativeLayout.BELOW,
                103);
        separator.setId(101);
        separator.setImageDrawable(new ColorDrawable(0xff4d4d4d));
        separator.setLayoutParams(separatorLayoutParams);

        // /////////////////////////////////////////////////////////////////////
        // App info text view
        TextView appInfoText = new TextView(context);
        RelativeLayout.LayoutParams infoTextLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoTextLayoutParams.addRule(RelativeLayout.BELOW, 101);
        infoTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        infoTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        appInfoText.setId(102);
        appInfoText.setLayoutParams(infoTextLayoutParams);
        appInfoText.setTextSize(14);
        appInfoText.setTextColor(0xffaaaaaa);

        // TextUtils.isEmpty treats null and "" alike, so an unset or cleared footer hides the
        // view. Otherwise the footer text is parsed as HTML.
        if (TextUtils.isEmpty(this.footerText)) {
            appInfoText.setVisibility(View.GONE);
        } else {
            appInfoText.setText(Html.fromHtml(this.footerText));
        }

        // /////////////////////////////////////////////////////////////////////
        // 'More information' button
        Button moreInfoButton = createTertiaryButton();
        RelativeLayout.LayoutParams moreInfoButtonLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        moreInfoButtonLayoutParams
                .addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Placed below the footer text, id 102, with a 10dp gap. The alternative button and the
        // logo both line up with this button's top through id 6.
        moreInfoButtonLayoutParams
                .addRule(RelativeLayout.BELOW, 102);
        moreInfoButtonLayoutParams.topMargin = dpToPixels(10);
        moreInfoButton.setId(6);
        moreInfoButton.setText(ResourceLoader.getString(context, "info"));
        moreInfoButton.setOnClickListener(aListener);
        moreInfoButton.setLayoutParams(moreInfoButtonLayoutParams);

        // /////////////////////////////////////////////////////////////////////
        // Alternative button and 'powered by' logo

        Button switchPhoneNumberButton = createTertiaryButton();
        RelativeLayout.LayoutParams switchPhoneNumberButtonLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        switchPhoneNumberButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 6);
        switchPhoneNumberButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, 6);
        // 20dp gap to the right of the info button, on the same top line.
        switchPhoneNumberButtonLayoutParams.leftMargin = dpToPixels(20);
        switchPhoneNumberButton.setId(11);
        switchPhoneNumberButton.setOnClickListener(aListener);
        switchPhoneNumberButton.setLayoutParams(switchPhoneNumberButtonLayoutParams);

        ImageView poweredByImageView = new ImageView(context);
        RelativeLayout.LayoutParams poweredByLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        poweredByLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredByLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 6);
        // The logo is offset 4dp down from the info button's top.
        poweredByLayoutParams.topMargin = dpToPixels(4);
        poweredByImageView.setLayoutParams(poweredByLayoutParams);
        poweredByImageView.setImageDrawable(ResourceLoader.getDrawable(context, "powered"));

        // /////////////////////////////////////////////////////////////////////
        // Add views to main layout   
        mainLayout.addView(infoButton);
        mainLayout.addView(appIcon);
        mainLayout.addView(appName);
        mainLayout.addView(phoneBill);
        mainLayout.addView(flPayButtonWrapper);
        mainLayout.addView(separator);
        mainLayout.addView(appInfoText);
        mainLayout.addView(moreInfoButton);

        // The alternative button is only shown when its text is set
        if (!TextUtils.isEmpty(altButtonText)) {
            new StringBuilder("Alttext: ").append(altButtonText).toString();
        	switchPhoneNumberButton.setText(altButtonText);
        	mainLayout.addView(switchPhoneNumberButton);
        }
        
        mainLayout.addView(poweredByImageView);

        // /////////////////////////////////////////////////////////////////////
        // Create base layout and add main layout
        MaxSizeLayout baseLayout = new MaxSizeLayout(context);
        // A 320dp size cap, the same value setContent uses when limitWidth is true.
        baseLayout.setMaxSize(dpToPixels(320));
        baseLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        baseLayout.setOrientation(LinearLayout.VERTICAL);

        // The header text is set as plain text, unlike the HTML parsing in the other dialogs, so
        // tags in aText are shown literally.
        if (aText != null) {
            TextView infoText = new TextView(context);
            infoText.setText(aText);
            infoText.setTextColor(Color.WHITE);
            infoText.setTextSize(14);
            infoText.setBackgroundColor(0xff252525);
            infoText.setLayoutParams(new ViewGroup.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            infoText.setPadding(dpToPixels(12), dpToPixels(14),
                    dpToPixels(12), dpToPixels(12));
            baseLayout.addView(infoText);
        }

        baseLayout.addView(mainLayout);
        baseLayout.setPadding(1, 1, 1, 1);

        // The dialog is created after its views here. The order that matters still holds:
        // createBaseDialog requests no-title before setContentView.
        Dialog dialog = this.createBaseDialog();
        dialog.setContentView(baseLayout);
        return dialog;
    }

    /**
     * aText is shown in grey through createButtonsDialog with only the middle slot filled. The
     * single OK button therefore gets id 6, the dark secondary style and aListener. The message is
     * plain text, not HTML.
     */
    public final Dialog createOkDialog(final String aText,
                                       final OnClickListener aListener) {
        TextView label = new TextView(context);
        label.setId(1);
        label.setText(aText);
        label.setTextSize(14);
        label.setTextColor(0xffaaaaaa);
        String[] buttonText = new String[]{null,
                ResourceLoader.getString(context, "ok"), null};
        return this.createButtonsDialog(null, buttonText,
                label, aListener);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Common widgets

    public final TextView createLinkTextView() {
        // Grey 12sp text whose links respond to taps through LinkMovementMethod. The caller sets
        // the text, and only link spans in it become clickable.
        final int cColor = 0xffaaaaaa;

        TextView textView = new TextView(context);
        textView.setTextColor(cColor);
        textView.setTextSize(12);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        return textView;
    }

    /**
     * Uses the same three-state dropdown background as the payment dialog's hidden button, with
     * 12dp left and 24dp right padding.
     */
    public final Spinner createSpinner() {
        StateListDrawable spinnerDrawable = new StateListDrawable();
        spinnerDrawable.addState(new int[]{android.R.attr.state_focused},
                ResourceLoader.getDrawable(context, "dropdown_focused.9"));
        spinnerDrawable.addState(new int[]{android.R.attr.state_pressed},
                ResourceLoader.getDrawable(context, "dropdown_pressed.9"));
        spinnerDrawable
                .addState(new int[]{}, ResourceLoader.getDrawable(context, "dropdown.9"));

        Spinner spinner = new Spinner(context);
        spinner.setBackgroundDrawable(spinnerDrawable);
        spinner.setPadding(dpToPixels(12), dpToPixels(8), dpToPixels(24), dpToPixels(8));

        return spinner;
    }

    public final EditText createEditText() {
        // Both gradient colours are the same, so the background is a flat dark fill with a 1px
        // grey border.
        GradientDrawable editTextBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff121212,
                0xff121212});
        editTextBackground.setGradientType(GradientDrawable.RECTANGLE);
        editTextBackground.setStroke(1, 0xff474747);

        EditText editText = new EditText(context);
        editText.setBackgroundDrawable(editTextBackground);
        editText.setTextSize(14);
        editText.setTextColor(Color.WHITE);

        return editText;
    }

    public final CheckBox createCheckBox() {
        StateListDrawable checkBoxDrawable = new StateListDrawable();
        checkBoxDrawable.setState(new int[]{android.R.attr.state_checked});
        checkBoxDrawable.addState(new int[]{android.R.attr.state_checked},
                ResourceLoader.getDrawable(context, "checkbox_checked"));
        // This entry matches only when pressed, focused and selected all hold at once. Checked is
        // tested first, so a checked box always shows the checked image.
        checkBoxDrawable.addState(new int[]{android.R.attr.state_pressed,
                        android.R.attr.state_focused, android.R.attr.state_selected},
                ResourceLoader.getDrawable(context, "checkbox_pressed"));
        checkBoxDrawable.addState(new int[]{},
                ResourceLoader.getDrawable(context, "checkbox_unchecked"));

        final int cColor = 0xffaaaaaa;
        // The text colours follow the same order: checked is grey, active plus pressed plus
        // selected is white, and every other state is grey.
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_active,
                        android.R.attr.state_pressed, android.R.attr.state_selected},
                new int[]{}};
        int[] colors = new int[]{cColor, Color.WHITE, cColor};
        ColorStateList csl = new ColorStateList(states, colors);

        final int cLeftPadding = 4;

        CheckBox checkBox = new CheckBox(context);
        checkBox.setButtonDrawable(checkBoxDrawable);
        checkBox.setTextColor(csl);
        checkBox.setTextSize(14);
        // The left padding is the drawable's reported width plus 4dp, which keeps the label clear
        // of the box. Top, right and bottom keep the view's current padding.
        checkBox.setPadding(checkBoxDrawable.getIntrinsicWidth()
                        + dpToPixels(cLeftPadding), checkBox.getPaddingTop(),
                checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        checkBox.setMovementMethod(LinkMovementMethod.getInstance());

        return checkBox;
    }

    /**
     * Built the same way as createCheckBox, with radio images. The text colour list and the
     * padding rule are identical.
     */
    public final RadioButton createRadioButton() {
        StateListDrawable radioButtonDrawable = new StateListDrawable();
        radioButtonDrawable.setState(new int[]{android.R.attr.state_checked});
        radioButtonDrawable.addState(new int[]{android.R.attr.state_checked},
                ResourceLoader.getDrawable(context, "radio_checked"));
        radioButtonDrawable.addState(new int[]{android.R.attr.state_pressed,
                        android.R.attr.state_focused, android.R.attr.state_selected},
                ResourceLoader.getDrawable(context, "radio_pressed"));
        radioButtonDrawable.addState(new int[]{},
                ResourceLoader.getDrawable(context, "radio_unchecked"));

        final int cColor = 0xffaaaaaa;
        int[][] states = new int[][]{new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_active,
                        android.R.attr.state_pressed, android.R.attr.state_selected},
                new int[]{}};
        int[] colors = new int[]{cColor, Color.WHITE, cColor};
        ColorStateList csl = new ColorStateList(states, colors);

        final int cLeftPadding = 4;

        RadioButton radioButton = new RadioButton(context);
        radioButton.setButtonDrawable(radioButtonDrawable);
        radioButton.setTextColor(csl);
        radioButton.setTextSize(14);
        radioButton
                .setPadding(radioButtonDrawable.getIntrinsicWidth()
                                + dpToPixels(cLeftPadding), radioButton.getPaddingTop(),
                        radioButton.getPaddingRight(),
                        radioButton.getPaddingBottom());

        return radioButton;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Card dialog widgets (CcbActionDialogBuilder)

    final Dialog newDialog() {
        // Delegates to createBaseDialog, so the window has no title, no dimming and the inset grey
        // background.
        return createBaseDialog();
    }

    final boolean hasCancelButton() {
        // Returns a constant true; nothing in this class varies it.
        return true;
    }

    final TextView createTextView() {
        return createLinkTextView();
    }

    final TextView createTitleView(boolean large) {
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // 18sp for a large title and 16sp otherwise, bold white in both cases.
        title.setTextSize(large ? 18 : 16);
        return title;
    }

    /**
     * Confirm uses the gradient primary style, and cancel below uses the dark secondary style.
     */
    final Button createConfirmButton() {
        return createPrimaryButton();
    }

    final Button createCancelButton() {
        return createSecondaryButton();
    }

    /**
     * Flat and link buttons both use the transparent tertiary style, so they look the same.
     */
    final Button createFlatButton() {
        return createTertiaryButton();
    }

    final Button createLinkButton() {
        return createTertiaryButton();
    }

    /**
     * A flat button showing text, with subtext in small type on a second line when given.
     */
    final Button createOptionButton(String text, String subtext) {
        Button button = createTertiaryButton();
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Without subtext, the text is set as given. With subtext, both strings are joined into
        // HTML, so markup characters in either one are interpreted rather than shown. For example,
        // ("Visa", "ends 1234") shows Visa with a smaller second line.
        button.setText(subtext == null ? text : Html.fromHtml(text + "<br/><small>" + subtext + "</small>"));
        return button;
    }

    /**
     * A dropdown-styled button, as the spinner is drawn.
     */
    final Button createSelectButton() {
        Button button = new Button(context);
        // A whole Spinner is built only to take its state-list background, so the button draws
        // like the spinner.
        button.setBackgroundDrawable(createSpinner().getBackground());
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setTextColor(Color.WHITE);
        return button;
    }

    final AutoCompleteTextView createAutoCompleteTextView() {
        AutoCompleteTextView textView = new AutoCompleteTextView(context);
        // Likewise borrows the flat bordered background from a newly built EditText.
        textView.setBackgroundDrawable(createEditText().getBackground());
        textView.setTextSize(14);
        textView.setTextColor(Color.WHITE);
        return textView;
    }

    final Dialog createHtmlDialog(String html, String[] buttonTexts, OnClickListener listener) {
        // Alias for createWebDialog, with the same three-entry rule for buttonTexts.
        return createWebDialog(html, buttonTexts, listener);
    }

    final Dialog createMessageDialog(String text, OnClickListener listener) {
        // Alias for createOkDialog.
        return createOkDialog(text, listener);
    }

    /**
     * Puts content in the dialog; limitWidth keeps it as narrow as the payment dialog.
     */
    final void setContent(Dialog dialog, boolean limitWidth, View content) {
        // Without limitWidth no cap is set, so the layout sizes as MaxSizeLayout does by default.
        MaxSizeLayout baseLayout = new MaxSizeLayout(context);
        if (limitWidth) {
            baseLayout.setMaxSize(dpToPixels(320));
        }
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        // 1px padding, as in the other dialogs, keeps the content off the window border stroke.
        baseLayout.setPadding(1, 1, 1, 1);
        baseLayout.addView(content);
        dialog.setContentView(baseLayout);
    }

    /**
     * A title, an optional text, one input (id 1010) holding value, and the confirm (4), link (6)
     * and cancel (5) buttons; a null text leaves its button out. Every button gets listener.
     */
    final Dialog createInputDialog(String title, String text, String value, String hint, int inputType,
                                   String confirmText, String linkText, String cancelText,
                                   OnClickListener listener) {
        Dialog dialog = createBaseDialog();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dpToPixels(12), dpToPixels(12), dpToPixels(12), dpToPixels(10));
        TextView titleView = createTitleView(false);
        titleView.setText(title);
        layout.addView(titleView);
        // The optional text is a grey, link-capable view with id 1, the same id the progress and
        // OK dialogs give their label.
        if (text != null) {
            TextView textView = createLinkTextView();
            textView.setId(1);
            textView.setText(text);
            layout.addView(textView);
        }
        EditText input = createEditText();
        input.setId(1010);
        input.setSingleLine(true);
        input.setHint(hint);
        input.setInputType(inputType);
        // The value is set after the hint and input type. A null value leaves the field empty, so
        // the hint shows.
        input.setText(value);
        layout.addView(input);
        LinearLayout buttons = new LinearLayout(context);
        // Buttons are right-aligned in a horizontal row.
        buttons.setGravity(Gravity.RIGHT);
        // texts and ids are parallel arrays: link 6, cancel 5, confirm 4. They are added left to
        // right, so confirm ends up rightmost; with linkText null, the row is cancel then confirm.
        String[] texts = new String[] { linkText, cancelText, confirmText };
        int[] ids = new int[] { 6, 5, 4 };
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                // The index picks the style: 0 gives link (flat), 1 gives cancel (secondary), 2
                // gives confirm (primary).
                Button button = i == 0 ? createLinkButton() : i == 1 ? createCancelButton() : createConfirmButton();
                button.setId(ids[i]);
                button.setText(texts[i]);
                button.setOnClickListener(listener);
                buttons.addView(button);
            }
        }
        layout.addView(buttons);
        // Input dialogs get no width cap.
        setContent(dialog, false, layout);
        return dialog;
    }

    public final void setFeature(String aFeature, String aValue) {
        // Keys are matched ignoring case, and unknown keys are ignored without error. Values
        // affect only dialogs created afterwards.
        if ("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(aFeature)) {
            this.footerText = aValue;
        } else if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(aFeature)) {
            // Boolean.parseBoolean gives true only for "true" in any case. null or any other value
            // turns the flag off.
            this.reverseButtonOrder = Boolean.parseBoolean(aValue);
        } else if ("DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(aFeature)) {
            this.altButtonText  = aValue;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Helpers

    private Dialog createBaseDialog() {
        // 12dp inset between the window edge and the drawn background.
        final int cPadding = 12;

        Dialog dialog = new Dialog(context);

        // Two equal colours give a flat fill. Alpha 0xee makes it slightly translucent, with a 1px
        // grey border and square corners.
        GradientDrawable dialogBackground = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xee424242,
                0xee424242});
        dialogBackground.setGradientType(GradientDrawable.RECTANGLE);
        dialogBackground.setDither(false);
        dialogBackground.setCornerRadius(0);
        dialogBackground.setStroke(1, 0xffaaaaaa);

        Window window = dialog.getWindow();
        InsetDrawable insetDrawable = new InsetDrawable(dialogBackground,
                dpToPixels(cPadding));
        // The InsetDrawable draws the background 12dp inside the window on every side.
        window.setBackgroundDrawable(insetDrawable);
        // requestFeature works only before any content is set, which is why every dialog method
        // calls this helper before its setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }

    private int dpToPixels(int aValue) {
        // Every size in this class passes through here. The conversion itself is done by
        // ResourceLoader, using this factory's context.
        return ResourceLoader.dpToPx(context, aValue);
    }

    /**
     * Gradient primary button: one state-list background, bold white text with a drop shadow, and
     * text that may wrap over several lines.
     */
    private Button createPrimaryButton() {
        Button button = new Button(context);

        final int cRadius = dpToPixels(3);
        final int cTextColor = 0xffffffff;
        final int cShadowColor = 0xaa000000;

        final int cStateLight = 0xff5dd60f;
        final int cStateDark = 0xff4c9226;
        final int cStateSelectedLight = 0xff7bde39;
        final int cStateSelectedDark = 0xff79b753;
        final int cStateStroke = 0xff519725;

        GradientDrawable normalDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{cStateLight, cStateDark});
        normalDrawable.setGradientType(GradientDrawable.RECTANGLE);
        normalDrawable.setDither(true);
        normalDrawable.setCornerRadius(cRadius);
        normalDrawable.setStroke(1, cStateStroke);

        GradientDrawable selectedDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{cStateSelectedLight, cStateSelectedDark});
        selectedDrawable.setGradientType(GradientDrawable.RECTANGLE);
        selectedDrawable.setDither(true);
        selectedDrawable.setCornerRadius(cRadius);
        selectedDrawable.setStroke(1, cStateStroke);

        // The pressed state reuses the normal colours with BOTTOM_TOP orientation, so the light
        // and dark ends of the gradient swap.
        GradientDrawable pressedDrawable =
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{cStateLight, cStateDark});
        pressedDrawable.setGradientType(GradientDrawable.RECTANGLE);
        pressedDrawable.setDither(true);
        pressedDrawable.setCornerRadius(cRadius);
        pressedDrawable.setStroke(1, cStateStroke);

        StateListDrawable sld = new StateListDrawable();
        // The first matching entry wins: a focused button shows the selected drawable even while
        // pressed, and the empty set is the default.
        sld.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(new int[]{}, normalDrawable);

        button.setBackgroundDrawable(sld);

        // Every state maps to the same white, so the text colour never changes.
        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed}, new int[]{}
        }, new int[]{cTextColor, cTextColor, cTextColor});
        button.setTextColor(csl);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(14);
        button.setSingleLine(false);

        // Shadow radius 1, offset 0 to the right and 1 down, in black at 0xaa alpha.
        button.setShadowLayer(1, 0, 1, cShadowColor);

        final int cPaddingY = 11;
        final int cPaddingX = 10;
        int pyShrink = -1;
        // The vertical padding is one pixel less than 11dp. For example, if dpToPixels(11) returns
        // 22, py is 21.
        int py = dpToPixels(cPaddingY) + pyShrink;

        button.setPadding(dpToPixels(cPaddingX), py, dpToPixels(cPaddingX), py);

        return button;
    }

    /**
     * Dark gradient counterpart of the primary button: a 2px stroke instead of 1px, regular-weight
     * text, no shadow and the full 11dp vertical padding.
     */
    private Button createSecondaryButton() {
        Button button = new Button(context);

        final int cRadius = dpToPixels(3);

        final int cNormalLight = 0xff373834;
        final int cNormalDark = 0xff121212;

        final int cSelectedLight = 0xff5f615a;
        final int cSelectedDark = 0xff343434;

        final int cStroke = 0xff31322d;

        final int cTextColor = 0xffffffff;

        GradientDrawable normalDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{cNormalLight, cNormalDark});
        normalDrawable.setGradientType(GradientDrawable.RECTANGLE);
        normalDrawable.setDither(true);
        normalDrawable.setCornerRadius(cRadius);
        normalDrawable.setStroke(2, cStroke);

        GradientDrawable selectedDrawable =
                new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{cSelectedLight, cSelectedDark});
        selectedDrawable.setGradientType(GradientDrawable.RECTANGLE);
        selectedDrawable.setDither(true);
        selectedDrawable.setCornerRadius(cRadius);
        selectedDrawable.setStroke(2, cStroke);

        GradientDrawable pressedDrawable =
                new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{cNormalLight, cNormalDark});
        pressedDrawable.setGradientType(GradientDrawable.RECTANGLE);
        pressedDrawable.setDither(true);
        pressedDrawable.setCornerRadius(cRadius);
        pressedDrawable.setStroke(2, cStroke);

        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
        sld.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        sld.addState(new int[]{}, normalDrawable);

        button.setBackgroundDrawable(sld);

        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed}, new int[]{}
        }, new int[]{cTextColor, cTextColor, cTextColor});
        button.setTextColor(csl);
        button.setTextSize(14);
        button.setSingleLine(false);

        final int cPaddingY = 11;
        final int cPaddingX = 10;
        int py = dpToPixels(cPaddingY);

        button.setPadding(dpToPixels(cPaddingX), py, dpToPixels(cPaddingX), py);

        return button;
    }

    /**
     * Flat button: transparent until focused or pressed, then a solid 0xff424242 fill, with 15sp
     * text and small 4dp by 2dp padding.
     */
    private Button createTertiaryButton() {
        Button button = new Button(context);

        StateListDrawable sld = new StateListDrawable();

        final int cNormalColor = 0x00000000;
        final int cSelectedColor = 0xff424242;
        sld.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(cSelectedColor));
        sld.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(cSelectedColor));
        sld.addState(new int[]{}, new ColorDrawable(cNormalColor));

        button.setBackgroundDrawable(sld);

        final int cTextColor = 0xffffffff;
        final int cSelectedTextColor = 0xff5dd60f;

        int[][] states = new int[][]{new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_pressed}, new int[]{}};
        // The text is white when focused or idle. It turns 0xff5dd60f, the primary button's light
        // gradient colour, only when pressed without focus, since focused is tested first.
        int[] colors = new int[]{cTextColor, cSelectedTextColor, cTextColor};
        ColorStateList csl = new ColorStateList(states, colors);
        button.setTextColor(csl);

        button.setTextSize(15);
        button.setSingleLine(false);
        final int cPaddingY = 2;
        final int cPaddingX = 4;
        button.setPadding(dpToPixels(cPaddingX), dpToPixels(cPaddingY),
                dpToPixels(cPaddingX), dpToPixels(cPaddingY));

        return button;
    }
}
