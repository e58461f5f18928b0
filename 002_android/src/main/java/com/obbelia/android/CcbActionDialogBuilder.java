/*
 * Builds each screen of a card-payment dialog flow from Android views and keeps the flow's state
 * so the dialog can be rebuilt at any step. createDialog picks a layout from a success marker in
 * params, or else from the integer state, where state 0 falls back to the dialog name;
 * onDialogShown branches the same way to make the matching tracking call, so the two must stay in
 * step. Package-private helpers let other classes read input by view id, validate card fields,
 * move to another screen with showState and send answers with submit. submit records a pending
 * view name that onSuccess and onFailure turn into a tracked outcome and then clear. setParam
 * reshapes the add-card form when the chosen state changes, and toBundle and the Bundle
 * constructor save and restore name, state, params, footer values and the named actions under
 * matching keys.
 */
package com.obbelia.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obbelia.android.lib.model.CcbAction;
import com.obbelia.android.lib.model.CcbActionFactory;
import com.obbelia.android.lib.model.FieldsAction;
import com.obbelia.android.lib.model.ServiceConfig;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class CcbActionDialogBuilder extends DialogWrapper {
    /**
     * Indexed by state to name the current view mode. trackEventWithFields and answerStep only
     * read it for state 1 up to length - 1, so index 0 is never used and states 1 to 7 map one to
     * one onto the other entries.
     */
    private static final String[] VIEW_NAMES = new String[] { "main", "login", "password_confirm", "password_forgot", "options", "card_confirm", "create_account", "footer_view" };

    /**
     * When state is 0 and no success marker is set, this picks the layout; createDialog compares
     * it with equals, so it must be non-null on that path.
     */
    String name;
    /**
     * Raw map of dialog values. Keys read here are "__success__", "email", "last4digits",
     * "cardType", "price_amount" and "price_currency"; toBundle stores the whole map as one
     * Serializable.
     */
    HashMap params;
    /**
     * Returns null both when no actions were given or restored and when no action has that name,
     * so callers treat a missing map and a missing entry alike.
     */
    final CcbAction get(String actionName) {return actions != null ? (CcbAction)actions.get(actionName) : null;}

    /**
     * The last view name passed to Tracker by trackView. It is saved in the bundle, so a restored
     * builder does not report the same view again.
     */
    private String displayed = null;

    /**
     * Set by submit and cleared by onSuccess or onFailure, which read it to pick the outcome
     * event.
     */
    String pending = null;
    /**
     * The dialog from the last createDialog call; setParam and getText look up views inside it, so
     * both depend on a dialog having been built.
     */
    Dialog dialog = null;
    /**
     * -1 means no icon was set, and the pay dialog then shows the "cart" drawable.
     */
    private int icon = -1;
    /**
     * Selects the screen: 0 by name, 1 login, 2 password retry, 3 forgot password, 4 card/account
     * choice, 5 password confirm, 6 new account, 7 footer page.
     */
    int state = 0;

    /**
     * footerText labels the footer link button, footerUrl decides whether that button exists, and
     * footerHtml is the body of the footer dialog.
     */
    private String footerText = null;
    String footerUrl = null;
    String footerHtml = null;
    /**
     * Actions keyed by their own name; "confirm" decides which add-card fields are shown.
     */
    private Map actions;

    /**
     * One listener serves both the help button and the footer link button built in addFooter.
     */
    protected View.OnClickListener helpListener = new HelpClickListener(this);

    /**
     * True only for a 15-character string starting with 34 or 37. For example "378282246310005"
     * passes, while a 16-character string with the same prefix fails on length.
     */
    static boolean isAmexNumber(String number) {
        return number!= null && number.length() == 15 && (number.startsWith("34") || number.startsWith("37"));
    }

    /**
     * Returns the SHA-1 of the UTF-8 bytes of text as uppercase hex: 20 digest bytes become 40
     * characters. It returns null if the algorithm or encoding is unavailable, because the catch
     * blocks only print the stack trace.
     */
    static String sha1Hex(String text) {
        String s = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] data = text.getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            md.update(data, 0, data.length);
            byte[] hash = md.digest();
            for (byte b : hash) {
                // %02X on a byte prints it unsigned with two digits, so a byte of -1 becomes "FF"
                // and a byte of 10 becomes "0A"; this keeps every byte at exactly two characters.
                sb.append(String.format("%02X", b));
            }
            s = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Still null here if either exception was caught, so callers must handle a null result.
        return s;
    }

    /**
     * Builds a fresh flow at state 0 with no displayed or pending view. It copies the footer
     * values from the model and the entries of map into a new params map.
     */
    public CcbActionDialogBuilder(ServiceConfig model, String name, Map map, Map actions) {
        this.name = name;
        this.actions = actions;
        this.params = new HashMap();
        footerText = model.getFooter();
        footerUrl = model.getFooterUrl();
        footerHtml = model.getFooterHtml();

        // A null map leaves params empty but non-null. Copying the entries keeps later setParam
        // writes out of the caller's map; the values themselves are shared.
        if (map != null) {
            for (Map.Entry entry : ((Set<Map.Entry>)map.entrySet())) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Rebuilds a builder from a Bundle written by toBundle; savedInstanceState must be non-null.
     * Missing keys give a null string, icon -1 and state 0, the same defaults the other
     * constructor leaves.
     */
    public CcbActionDialogBuilder(Context context, ServiceConfig model, Bundle savedInstanceState) {
        name = savedInstanceState.getString("com.obbelia.android.key.NAME");
        displayed = savedInstanceState.getString("com.obbelia.android.key.DISPLAYED");
        pending = savedInstanceState.getString("com.obbelia.android.key.PENDING");
        icon = savedInstanceState.getInt("com.obbelia.android.key.ICON", -1);
        state = savedInstanceState.getInt("com.obbelia.android.key.STATE", 0);
        actions = null;
        // Read back as a HashMap because toBundle stored the params map with putSerializable.
        params = (HashMap) savedInstanceState.getSerializable("com.obbelia.android.key.PARAMS");
        footerText = savedInstanceState.getString("com.obbelia.android.key.FOOTER_TEXT");
        footerUrl = savedInstanceState.getString("com.obbelia.android.key.FOOTER_URL");
        footerHtml = savedInstanceState.getString("com.obbelia.android.key.FOOTER_HTML");

        // A bundle saved while params was null has no PARAMS key, so an empty map is made here and
        // the rest of the code can read params without a null check.
        if(params == null) {
            params = new HashMap();
        }

        // toBundle wrote ACTION_0 up to ACTION_(count-1) plus this count. A count of 0 leaves
        // actions null, and get() then returns null for every name.
        int count = savedInstanceState.getInt("com.obbelia.android.key.ACTION_COUNT", 0);
        for(int i = 0; i < count; i++) {
            // The model and context are passed through so the factory can rebuild each saved
            // action.
            CcbAction action = CcbActionFactory.fromBundle(context, model, savedInstanceState.getBundle("com.obbelia.android.key.ACTION_" + i));
            if(action != null) {
                if(actions == null) {
                    actions = new HashMap();
                }
                // Actions are keyed again by their own name, so the order they were saved in does
                // not matter; two saved actions with one name leave the later one.
                actions.put(action.getName(), action);
            } else {
                Logger.error("Trying to deserialize CCB builder action but it is null");
            }
        }
    }

    /**
     * Intentionally ignores the title, as the comment says; each layout here sets its own header
     * from string resources.
     */
    public void setTitle(String s) { /* do nothing in CCB builder */ }

    @Override
    public void setIconResource(int icon) {
        this.icon = icon;
    }

    /**
     * Returns a new dialog for the current success marker, state and name, and also stores it in
     * the dialog field. A combination no branch matches gives a message dialog naming the name and
     * state, for example "Unknown dialog: verify_cvv/9".
     */
    @Override
    public Dialog createDialog(Activity context, DialogFactory factory) {
        // Cleared first so a stale dialog from an earlier call can never stand in for the one
        // built now.
        dialog = null;

        // A non-null "__success__" value overrides state and name, and that value becomes the text
        // of the success dialog.
        if(params != null && params.get("__success__") != null){
            dialog = createSuccessDialog(context, factory, (String)params.get("__success__"));
        } else if(state ==0){
            if(name.equals("select_existing_card") || name.equals("setup_account")){
                dialog = createPayDialog(context, factory);
            } else if(name.equals("add_credit_card")){
                dialog = createAddCardDialog(context, factory);
            } else if(name.equals("verify_cvv")){
                dialog = createVerifyCvvDialog(context, factory);
            }
        } else if(state == 1){
            dialog = createLoginDialog(context, factory);
        } else if(state == 2){
            dialog = createPasswordRetryDialog(context, factory);
        } else if(state == 3){
            dialog = createForgotPasswordDialog(context, factory);
        } else if(state == 4){
            dialog = createChangeCardChoiceDialog(context, factory);
        } else if(state == 5){
            dialog = createPasswordConfirmDialog(context, factory);
        } else if(state == 6){
            dialog = createNewAccountDialog(context, factory);
        } else if(state == 7){
            dialog = createFooterDialog(context, factory);
        }

        // Reached when no branch applied, such as state 0 with an unknown name or a state outside
        // 0 to 7.
        if(dialog == null) {
            Logger.warn("CcbActionDialogBuilder.createDialog() : dialog's name '" + name + "'/" + Integer.toString(state) + " isn't found");
            dialog = factory.createMessageDialog("Unknown dialog: " + name + "/" + Integer.toString(state), new UnknownDialogListener(this));
        }

        // The builder itself becomes the cancel listener for whatever dialog was made, the
        // fallback included.
        if(dialog != null){
            dialog.setOnCancelListener(this);
        }

        return dialog;
    }

    /**
     * Must mirror the branches of createDialog so each shown dialog gets the tracking call for its
     * own layout. The choice screen (state 4) and the footer screen (state 7) track nothing.
     */
    @Override
    public void onDialogShown(Context context, Dialog dialog, DialogFactory factory) {
        if(params != null && params.get("__success__") != null) {
            // success dialog
            this.trackView("Payment successful displayed");
            onSuccessShown(context, dialog, factory);
        }else if(state ==0) {
            if(name.equals("select_existing_card") || name.equals("setup_account")) {
                this.trackView("Payment dialog displayed");
                onPayShown(context, dialog, factory);
            } else if(name.equals("add_credit_card")){
                this.trackView("Add card displayed");
                onAddCardShown(context, dialog, factory);
            } else if(name.equals("verify_cvv")) {
                this.trackView("Payment cvv displayed");
                onVerifyCvvShown(context, dialog, factory);
            }
        }else if(state == 1) {
            this.trackView("Login view displayed");
            onLoginShown(context, dialog, factory);
        }else if(state == 2) {
            // States 1, 2 and 5 all report "Login view displayed". Because trackView skips a
            // repeat of the last name, moving from login to password retry sends no second event.
            this.trackView("Login view displayed");
            onPasswordRetryShown(context, dialog, factory);
        }else if(state == 3) {
            this.trackView("Forgot view displayed");
            onForgotShown(context, dialog, factory);
        }else if(state == 4) {
            onChoiceShown(context, dialog, factory);
        }else if(state == 5) {
            this.trackView("Login view displayed");
            onPasswordConfirmShown(context, dialog, factory);
        }else if(state == 6) {
            this.trackView("Create new Account displayed");
            onNewAccountShown(context, dialog, factory);
        }else if(state == 7){
            onFooterShown(context, dialog, factory);
        }

    }

    @Override
    public Map getParams() {
        return params;
    }

    /**
     * Stores the value through the superclass, then, when the key is "__state__" and a dialog
     * exists, updates the state button, city suggestions and visibility of zip, city and address
     * to match the new state. The view ids used are the ones the add-card layout assigns; in other
     * layouts these lookups find nothing and each step is skipped.
     */
    @Override
    public void setParam(String name, String value) {
        super.setParam(name, value);
        if(name != null && name.equals("__state__") && dialog != null ) {
            Button cardStateButton = (Button) dialog.findViewById(1005);
            AutoCompleteTextView cityText = (AutoCompleteTextView)dialog.findViewById(1006);
            CcbAction action = get("confirm");
            // As in createAddCardDialog, a confirm action that is not a FieldsAction counts as none.
            if(!(action instanceof FieldsAction)) {
                action = null;
            }

            if(cardStateButton != null) {
                // An empty value shows "N/A". createAddCardDialog uses the same rule when it first
                // sets the button text.
                cardStateButton.setText(value.length() == 0 ? "N/A" : value);
            }

            if(cityText != null) {
                // Only a non-empty code is looked up; an empty code, or one with no city list,
                // removes the adapter by passing null.
                CardState cardState = value != null && value.length() > 0 ? CardState.forCode(value) : null;
                cityText.setAdapter(cardState !=null && cardState.cities != null ? new ArrayAdapter(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, cardState.cities) : null);
            }

            EditText zipText = (EditText)dialog.findViewById(1007);
            if(zipText != null && (action == null || ((FieldsAction)action).getField("card_holder_zip") != null || ((FieldsAction)action).getField("card_holder_zip_numeric") != null)) {
                // Zip becomes INVISIBLE rather than GONE, so it keeps its half of the width beside
                // the state button. It is only touched when the form shows a zip field, which is
                // when there is no confirm FieldsAction or that action has a zip or numeric zip
                // field.
                zipText.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
            }

            EditText cityInput = (EditText)dialog.findViewById(1006);
            if(cityInput != null && (action == null || ((FieldsAction)action).getField("card_holder_city") != null)) {
                // City and address are fully removed with GONE when no state is chosen, under the
                // same field checks that createAddCardDialog uses.
                cityInput.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }

            EditText addressText = (EditText)dialog.findViewById(1008);
            if(addressText != null && (action == null || ((FieldsAction)action).getField("card_holder_address") != null)) {
                addressText.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Writes everything the Bundle constructor reads back, under the same keys. The "CCB" type
     * marker is written here but not read by that constructor.
     */
    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        int counter = 0;
        bundle.putString("com.obbelia.android.key.ATYPE", "CCB");
        bundle.putString("com.obbelia.android.key.NAME", name);
        bundle.putString("com.obbelia.android.key.DISPLAYED", displayed);
        bundle.putString("com.obbelia.android.key.PENDING", pending);
        bundle.putInt("com.obbelia.android.key.STATE", state);
        bundle.putInt("com.obbelia.android.key.ICON", icon);
        bundle.putString("com.obbelia.android.key.FOOTER_TEXT", footerText);
        bundle.putString("com.obbelia.android.key.FOOTER_URL", footerUrl);
        bundle.putString("com.obbelia.android.key.FOOTER_HTML", footerHtml);

        // Left out when params is null; the Bundle constructor then makes an empty map.
        if(params != null) {
            bundle.putSerializable("com.obbelia.android.key.PARAMS", params);
        }

        if(actions != null) {
            // Each action saves itself into its own nested bundle, numbered from 0 in the map's
            // iteration order; the reader re-keys them by name, so this order does not matter.
            for(Map.Entry<String, CcbAction> iAction : ((Set<Map.Entry<String, CcbAction>>)actions.entrySet())) {
                Bundle actionData = iAction.getValue().toBundle();
                bundle.putBundle("com.obbelia.android.key.ACTION_" + counter, actionData);
                counter++;
            }
        }

        // Written after the loop so the count equals the number of nested action bundles just
        // stored.
        bundle.putInt("com.obbelia.android.key.ACTION_COUNT", counter);

        return bundle;
    }

    /**
     * A single numeric input screen sent through verifyCvvListener. A cancel label is passed only
     * when the factory supports a cancel button, and null otherwise.
     */
    private Dialog createVerifyCvvDialog(Context context, DialogFactory factory) {

        return factory.createInputDialog(
                ResourceLoader.getString(context, "cc_verify_ccv_title"),
                null,
                null,
                ResourceLoader.getString(context, "cc_verify_ccv"),
                InputType.TYPE_CLASS_NUMBER,
                ResourceLoader.getString(context, "cc_verify_ccv_confirm_action"),
                null,
                factory.hasCancelButton() ? ResourceLoader.getString(context, "cancel") : null,
                verifyCvvListener);
    }

    private void onVerifyCvvShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Shows footerHtml in an HTML dialog whose only button label is "back"; the two null slots
     * leave the other button labels empty.
     */
    private Dialog createFooterDialog(Context context, DialogFactory factory) {
        BackClickListener listener = new BackClickListener(this);
        String[] buttonText = new String[] {
                ResourceLoader.getString(context, "back"), null, null};
        return factory.createHtmlDialog(footerHtml, buttonText, listener);
    }

    private void onFooterShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Shows a header, the linkText message and one done button. The message comes from the
     * "__success__" param chosen in createDialog.
     */
    private Dialog createSuccessDialog(Context context, DialogFactory factory, String linkText) {
        // dialog content
        DoneClickListener listener = new DoneClickListener(this);
        // The header uses id 1000 and the message id 1; the BELOW rules that follow refer to those
        // ids, so they must stay in step.
        Dialog dialog = factory.newDialog();

        // content layout
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        containerLayoutParams.setMargins(ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 10.0F));
        contentLayout.setLayoutParams(containerLayoutParams);

        // header
        TextView headerText = factory.createTitleView(true);
        RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerTextParams.setMargins(0, ResourceManager.dpToPx(context, 15.0F), 0, 0);
        headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        headerText.setLayoutParams(headerTextParams);
        headerText.setId(1000);
        headerText.setText(ResourceLoader.getString(context, "cc_pay_done_title"));
        headerText.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(headerText);

        // instructions
        TextView instructionsText = factory.createTextView();
        RelativeLayout.LayoutParams instructionsTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        instructionsTextParams.setMargins(0, ResourceManager.dpToPx(context, 15.0F), 0, 0);
        instructionsTextParams.addRule(RelativeLayout.BELOW, 1000);
        instructionsTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        instructionsTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        instructionsText.setLayoutParams(instructionsTextParams);
        instructionsText.setId(1);
        instructionsText.setText(linkText);
        instructionsText.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(instructionsText);

        // input button
        Button inputButton = factory.createConfirmButton();
        // The done button gets a fixed 70 dp width. Its id 4 is the anchor passed to
        // addFooterViews, so the footer sits below it.
        RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(ResourceManager.dpToPx(context, 70), LinearLayout.LayoutParams.WRAP_CONTENT);
        inputButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), 0, 0);
        inputButtonParams.addRule(RelativeLayout.BELOW, 1);
        inputButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        inputButton.setLayoutParams(inputButtonParams);
        inputButton.setOnClickListener(listener);
        inputButton.setId(4);
        inputButton.setText(ResourceLoader.getString(context, "cc_pay_done_action"));
        contentLayout.addView(inputButton);

        // add footers to layout
        addFooterViews(context, factory, contentLayout, 4, true);
        // show dialog
        factory.setContent(dialog, false, contentLayout);
        // The same layout is returned whatever linkText holds; an empty string simply gives an
        // empty message line.
        return dialog;
    }

    private void onSuccessShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * A password input screen prefilled with the "email" param, or null when params is null, sent
     * through PasswordConfirmListener. It also offers the forgot-password label.
     */
    private Dialog createPasswordConfirmDialog(Context context, DialogFactory factory) {
        PasswordConfirmListener confirmListener = new PasswordConfirmListener(this);

        return factory.createInputDialog(
                ResourceLoader.getString(context, "cc_password_confirm_title"),
                params != null ? (String)params.get("email") : null,
                null,
                ResourceLoader.getString(context, "cc_password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ResourceLoader.getString(context, "cc_password_confirm_action"),
                ResourceLoader.getString(context, "cc_password_forgot"),
                factory.hasCancelButton() ? ResourceLoader.getString(context, "cancel") : null,
                confirmListener);
    }

    private void onPasswordConfirmShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Uses the same texts and input type as the password confirm screen; only the listener
     * differs.
     */
    private Dialog createPasswordRetryDialog(Context context, DialogFactory factory) {
        PasswordRetryListener retryListener = new PasswordRetryListener(this);
        return factory.createInputDialog(
                ResourceLoader.getString(context, "cc_password_confirm_title"),
                params != null ? (String)params.get("email") : null,
                null,
                ResourceLoader.getString(context, "cc_password"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ResourceLoader.getString(context, "cc_password_confirm_action"),
                ResourceLoader.getString(context, "cc_password_forgot"),
                factory.hasCancelButton() ? ResourceLoader.getString(context, "cancel") : null,
                retryListener);
    }

    private void onPasswordRetryShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * An email input screen with "email" passed in a different slot than the password screens use,
     * and with no extra link label.
     */
    private Dialog createForgotPasswordDialog(Context context, DialogFactory factory) {
        ForgotPasswordListener forgotListener = new ForgotPasswordListener(this);
        return factory.createInputDialog(
                ResourceLoader.getString(context, "cc_password_recover_title"),
                null,
                params != null ? (String)params.get("email") : null,
                ResourceLoader.getString(context, "cc_email"),
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT,
                ResourceLoader.getString(context, "cc_password_recover_action"),
                null,
                factory.hasCancelButton() ? ResourceLoader.getString(context, "cancel") : null,
                forgotListener);

    }

    private void onForgotShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * A list of three options with nothing preselected (index -1). It is built with
     * AlertDialog.Builder directly instead of the factory, and the null second texts leave each
     * row with one line.
     */
    private Dialog createChangeCardChoiceDialog(Context context, DialogFactory factory) {
        String chageCardTitle = ResourceLoader.getString(context, "cc_option_change_card");
        String changeAcountTitle = ResourceLoader.getString(context, "cc_option_change_account");
        String newAccountTitle = ResourceLoader.getString(context, "cc_option_create_account");

        TextPairAdapter adapter = new TextPairAdapter(context, new String[] {chageCardTitle, changeAcountTitle, newAccountTitle}, new String[]{null,null,null});
        int selected = -1;
        Dialog dialog = new AlertDialog.Builder(context).setSingleChoiceItems(adapter, selected, new ChoiceListener(this))
                .setOnCancelListener(new ChoiceCancelListener(this)).create();
        Window window = dialog.getWindow();
        // Asked right after create() and before the dialog is shown, since a window feature cannot
        // be requested once the content has been set.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private void onChoiceShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Login form with an email field (1010), a password field (1011), a confirm button (4), an
     * optional cancel button (5) and a forgot link (6). The same LoginListener instance receives
     * every button click.
     */
    private Dialog createLoginDialog(Context context, DialogFactory factory) {
        // dialog content
        LoginListener listener = new LoginListener(this);
        Dialog dialog = factory.newDialog();

        // content layout
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        containerLayoutParams.setMargins(ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 10.0F));
        contentLayout.setLayoutParams(containerLayoutParams);

        // header
        TextView header = factory.createTitleView(false);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, ResourceManager.dpToPx(context, 4.0F), 0, 0);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.setLayoutParams(headerParams);
        header.setId(1000);
        header.setText(ResourceLoader.getString(context, "cc_login_title"));
        contentLayout.addView(header);

        // email input
        EditText emailInput = factory.createEditText();
        RelativeLayout.LayoutParams emailInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emailInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        emailInputParams.addRule(RelativeLayout.BELOW, 1000);
        emailInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        emailInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        emailInput.setHint(ResourceLoader.getString(context, "cc_email"));
        // The password field is placed BELOW 1010 and the buttons BELOW 1011, so changing these
        // ids breaks the layout chain.
        emailInput.setId(1010);
        emailInput.setLayoutParams(emailInputParams);
        emailInput.setSingleLine(true);
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        contentLayout.addView(emailInput);

        // password input
        EditText passwordInput = factory.createEditText();
        RelativeLayout.LayoutParams passwordInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        passwordInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        passwordInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        passwordInputParams.addRule(RelativeLayout.BELOW, 1010);
        passwordInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        passwordInput.setHint(ResourceLoader.getString(context, "cc_password"));
        passwordInput.setId(1011);
        passwordInput.setLayoutParams(passwordInputParams);
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(passwordInput);

        // buttons
        Button inputButton = factory.createConfirmButton();
        RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), 0, 0);
        inputButtonParams.addRule(RelativeLayout.BELOW, 1011);
        inputButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputButton.setLayoutParams(inputButtonParams);
        inputButton.setOnClickListener(listener);
        inputButton.setId(4);
        inputButton.setText(ResourceLoader.getString(context, "confirm"));
        contentLayout.addView(inputButton);
        // The cancel button sits LEFT_OF the confirm button (id 4). Without it, confirm stands
        // alone on the right.
        if(factory.hasCancelButton()) {
            Button cancelButton = factory.createCancelButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), ResourceManager.dpToPx(context, 10.0F), 0);
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1011);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(listener);
            cancelButton.setId(5);
            cancelButton.setText(ResourceLoader.getString(context, "cancel"));
            contentLayout.addView(cancelButton);
        }
        Button forgotButton = factory.createLinkButton();
        RelativeLayout.LayoutParams forgotButtonParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgotButtonParams.setMargins(0, ResourceManager.dpToPx(context, 12.0F), 0, 0);
        // The forgot link lines up with the confirm button's text baseline at the left edge, so it
        // shares the button row instead of adding a new one.
        forgotButtonParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
        forgotButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        forgotButton.setLayoutParams(forgotButtonParams);
        forgotButton.setText(ResourceLoader.getString(context, "cc_password_forgot"));
        forgotButton.setId(6);
        forgotButton.setOnClickListener(listener);
        contentLayout.addView(forgotButton);

        // add footers to layout
        addFooterViews(context, factory, contentLayout, 4, true);		// show dialog
        // The footer, placed under id 4 by the call above, is part of the same content layout
        // given to the dialog here.
        factory.setContent(dialog, false, contentLayout);
        return dialog;
    }

    private void onLoginShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Pay screen showing the price, the stored card and accept and cancel buttons. Each param read
     * here may be missing, and the screen still builds with fallback texts.
     */
    private Dialog createPayDialog(Context context, DialogFactory factory) {
        String last4digits = params != null ? (String)params.get("last4digits") : null;
        String cardType = params != null ? (String)params.get("cardType") : null;
        String priceAmount = params != null ? (String)params.get("price_amount") : null;
        String priceCurrency = params != null ? (String)params.get("price_currency") : null;

        // dialog content
        Dialog dialog = factory.newDialog();

        // content layout
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        containerLayoutParams.setMargins(ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 10.0F));
        contentLayout.setLayoutParams(containerLayoutParams);

        // A null last4digits becomes "" so the TextUtils.isEmpty checks below treat missing and
        // empty the same way.
        if(last4digits == null) {
            last4digits = "";
        }

        // important info text view
        Button buttonView = factory.createFlatButton();
        RelativeLayout.LayoutParams buttonViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buttonViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonViewParams.bottomMargin= ResourceManager.dpToPx(context, 10.0F);
        buttonView.setLayoutParams(buttonViewParams);
        buttonView.setId(7);
        // The top flat button starts GONE, but the image is still placed BELOW its id 7, so the
        // image ends up at the top while it stays hidden.
        buttonView.setVisibility(Button.GONE);
        buttonView.setOnClickListener(actionListener);
        contentLayout.addView(buttonView);

        // cart image
        ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.addRule(RelativeLayout.BELOW, 7);
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        imageView.setId(10);
        imageViewParams.setMargins(0, ResourceManager.dpToPx(context, 2.0F), ResourceManager.dpToPx(context, 12.0F), 0);
        imageView.setLayoutParams(imageViewParams);
        // A set icon resource wins over the default "cart" drawable; icon stays -1 unless
        // setIconResource was called or a saved value was restored.
        imageView.setImageDrawable(icon != -1 ? context.getResources().getDrawable(icon) : ResourceManager.getDrawable(context, "cart"));
        contentLayout.addView(imageView);

        // header title
        TextView headerText = factory.createTitleView(true);
        RelativeLayout.LayoutParams headerTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerTextParams.addRule(RelativeLayout.ALIGN_TOP, 10);
        headerTextParams.addRule(RelativeLayout.RIGHT_OF, 10);
        headerTextParams.setMargins(0, 0, 0, 0);
        headerText.setLayoutParams(headerTextParams);
        headerText.setId(8);
        // The price text needs both amount and currency, and otherwise shows "-". For example
        // "9.99" and "EUR" become "9.99 EUR", while a missing currency gives "-".
        headerText.setText(ResourceLoader.getString(context, "cc_pay_title", priceAmount != null && priceCurrency != null ? priceAmount + " " + priceCurrency : "-"));
        contentLayout.addView(headerText);

        // select/reset select button
        Button radioButton = TextUtils.isEmpty(last4digits) ?
                factory.createOptionButton(ResourceLoader.getString(context, "cc_pay_new"), null) :
                factory.createOptionButton(cardType != null ? ResourceLoader.getString(context, "cc_pay_detail", last4digits, cardType) :
                        ResourceLoader.getString(context, "cc_pay", last4digits),
                        ResourceLoader.getString(context, "cc_pay_change"));
        // The option button built just above shows "cc_pay_new" when no card digits exist. With
        // digits it shows "cc_pay_detail" using digits and card type, or "cc_pay" using only the
        // digits when no card type is set, and adds a change label in both cases.
        RelativeLayout.LayoutParams radioButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        radioButtonParams.addRule(RelativeLayout.BELOW, 8);
        radioButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
        radioButton.setLayoutParams(radioButtonParams);
        radioButton.setId(6);
        // Only a stored card makes the option button clickable; with no digits it just shows the
        // new-card text.
        if(!TextUtils.isEmpty(last4digits)) {
            radioButton.setOnClickListener(actionListener);
        }
        contentLayout.addView(radioButton);

        // buttons
        if(factory.hasCancelButton()) {
            // With a cancel button, cancel is left-aligned under the title and confirm is placed
            // RIGHT_OF it. The else branch puts confirm alone in the cancel button's place.
            Button cancelButton = factory.createCancelButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
            cancelButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 6);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(actionListener);
            cancelButton.setId(5);
            cancelButton.setText(ResourceLoader.getString(context, "cancel"));
            contentLayout.addView(cancelButton);
            Button inputButton = factory.createConfirmButton();
            RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputButtonParams.setMargins(ResourceManager.dpToPx(context, 10.0F), ResourceManager.dpToPx(context, 10.0F), 0, 0);
            inputButtonParams.addRule(RelativeLayout.BELOW, 6);
            inputButtonParams.addRule(RelativeLayout.RIGHT_OF, 5);
            inputButton.setLayoutParams(inputButtonParams);
            inputButton.setOnClickListener(actionListener);
            inputButton.setId(4);
            inputButton.setText(ResourceLoader.getString(context, "accept_and_buy"));
            contentLayout.addView(inputButton);
        } else {
            Button inputButton = factory.createConfirmButton();
            RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            inputButtonParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
            inputButtonParams.addRule(RelativeLayout.BELOW, 6);
            inputButtonParams.addRule(RelativeLayout.ALIGN_LEFT, 8);
            inputButton.setLayoutParams(inputButtonParams);
            // All of the pay screen's buttons go to the same actionListener, including the hidden
            // top button and the option button.
            inputButton.setOnClickListener(actionListener);
            inputButton.setId(4);
            inputButton.setText(ResourceLoader.getString(context, "accept_and_buy"));
            contentLayout.addView(inputButton);
        }

        // add footers to layout
        addFooterViews(context, factory, contentLayout, 4, true);
        // show dialog
        factory.setContent(dialog, true, contentLayout);

        // Unlike the other custom layouts, this one passes true as setContent's second argument.
        return dialog;
    }

    private void onPayShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * New-account form: email (1010), password (1011), repeated password (1012), a hint (1),
     * confirm (4), optional cancel (5) and a login link (6), all wired to newAccountListener.
     */
    private Dialog createNewAccountDialog(Context context, DialogFactory factory) {

        // dialog content
        Dialog dialog = factory.newDialog();

        // content layout
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        containerLayoutParams.setMargins(ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 10.0F));
        contentLayout.setLayoutParams(containerLayoutParams);


        // header
        TextView header = factory.createTitleView(false);
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, ResourceManager.dpToPx(context, 4.0F), 0, 0);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.setLayoutParams(headerParams);
        header.setId(1000);
        header.setText(ResourceLoader.getString(context, "cc_new_account_title"));
        contentLayout.addView(header);

        // email input
        EditText emailInput = factory.createEditText();
        RelativeLayout.LayoutParams emailInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emailInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        emailInputParams.addRule(RelativeLayout.BELOW, 1000);
        emailInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        emailInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        emailInput.setHint(ResourceLoader.getString(context, "cc_email"));
        emailInput.setId(1010);
        emailInput.setLayoutParams(emailInputParams);
        emailInput.setSingleLine(true);
        emailInput.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        contentLayout.addView(emailInput);

        // large screens show both password inputs side by side, others stack them
        boolean oneLinePassword = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE;

        // spacer between the two side-by-side passwords
        int spacerId = 99;
        // oneLinePassword above is false only for screenLayout size exactly SIZE_LARGE;
        // SIZE_XLARGE and smaller sizes give true and stack the fields. Only the side-by-side case
        // adds the spacer.
        if(!oneLinePassword){
            ImageView spacer = new ImageView(context);
            // The 1x1 spacer is centred, and the two password fields are placed LEFT_OF and
            // RIGHT_OF it, which splits the row at the middle.
            RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(1, 1);
            spacerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            spacerParams.addRule(RelativeLayout.BELOW, 1010);
            spacer.setId(spacerId);
            spacer.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
            spacer.setLayoutParams(spacerParams);
            contentLayout.addView(spacer);
        }

        // password input
        EditText passwordInput = factory.createEditText();
        RelativeLayout.LayoutParams passwordInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        passwordInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        passwordInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Stacked mode places the first password under the email field at full width; side-by-side
        // mode places it under the spacer, to its left.
        if(oneLinePassword) {
            passwordInputParams.addRule(RelativeLayout.BELOW, 1010);
            passwordInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            passwordInputParams.addRule(RelativeLayout.BELOW, spacerId);
            passwordInputParams.addRule(RelativeLayout.LEFT_OF, spacerId);
        }
        passwordInput.setHint(ResourceLoader.getString(context, "cc_password"));
        passwordInput.setId(1011);
        passwordInput.setLayoutParams(passwordInputParams);
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(passwordInput);

        // repeated password input
        EditText passwordRepeatInput = factory.createEditText();
        RelativeLayout.LayoutParams passwordRepeatInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        passwordRepeatInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        passwordRepeatInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Stacked mode puts the repeated password under the first one at full width. Both branches
        // keep ALIGN_PARENT_RIGHT, so in side-by-side mode it fills from the spacer to the right
        // edge.
        if(oneLinePassword) {
            passwordRepeatInputParams.addRule(RelativeLayout.BELOW, 1011);
            passwordRepeatInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }else{
            passwordRepeatInputParams.addRule(RelativeLayout.BELOW, spacerId);
            passwordRepeatInputParams.addRule(RelativeLayout.RIGHT_OF, spacerId);
        }
        passwordRepeatInput.setHint(ResourceLoader.getString(context, "cc_password_repeat"));
        passwordRepeatInput.setId(1012);
        passwordRepeatInput.setLayoutParams(passwordRepeatInputParams);
        passwordRepeatInput.setSingleLine(true);
        passwordRepeatInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentLayout.addView(passwordRepeatInput);

        // account hint
        TextView hint = factory.createTextView();
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        hintParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        hintParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The hint follows the repeated password field in both modes, and the buttons follow the
        // hint through its id 1.
        hintParams.addRule(RelativeLayout.BELOW, 1012);
        hint.setLayoutParams(hintParams);
        hint.setId(1);
        hint.setText(ResourceLoader.getString(context, "cc_new_account_hint"));
        contentLayout.addView(hint);

        // buttons
        Button inputButton = factory.createConfirmButton();
        RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), 0, 0);
        inputButtonParams.addRule(RelativeLayout.BELOW, 1);
        inputButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputButton.setLayoutParams(inputButtonParams);
        // Confirm, cancel and the login link all use newAccountListener.
        inputButton.setOnClickListener(newAccountListener);
        inputButton.setId(4);
        inputButton.setText(ResourceLoader.getString(context, "confirm"));
        contentLayout.addView(inputButton);
        if(factory.hasCancelButton()) {
            Button cancelButton = factory.createCancelButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), ResourceManager.dpToPx(context, 10.0F), 0);
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(newAccountListener);
            cancelButton.setId(5);
            cancelButton.setText(ResourceLoader.getString(context, "cancel"));
            contentLayout.addView(cancelButton);
        }
        Button loginButton = factory.createLinkButton();
        RelativeLayout.LayoutParams loginButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        loginButtonParams.setMargins(0, ResourceManager.dpToPx(context, 12.0F), 0, 0);
        // The login link shares the confirm button's baseline at the left edge, as the forgot link
        // does in the login form.
        loginButtonParams.addRule(RelativeLayout.ALIGN_BASELINE, 4);
        loginButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        loginButton.setLayoutParams(loginButtonParams);
        loginButton.setText(ResourceLoader.getString(context, "cc_login"));
        loginButton.setId(6);
        loginButton.setOnClickListener(newAccountListener);
        contentLayout.addView(loginButton);

        // add footers to layout
        addFooterViews(context, factory, contentLayout, 4, true);
        // show dialog
        factory.setContent(dialog, false, contentLayout);
        return dialog;
    }

    private void onNewAccountShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Card form whose shown fields follow the "confirm" action when it is a FieldsAction; with no
     * such action every field is shown. Hidden fields are still added with GONE, because the next
     * field's BELOW rule names their id.
     */
    private Dialog createAddCardDialog(Context context, DialogFactory factory) {

        // dialog content
        Dialog dialog = factory.newDialog();

        // content layout
        RelativeLayout contentLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        containerLayoutParams.setMargins(ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 12.0F), ResourceManager.dpToPx(context, 10.0F));
        contentLayout.setLayoutParams(containerLayoutParams);

        // Any action other than a FieldsAction is treated as none, and that turns every
        // field-based hide rule below off.
        CcbAction confirmAction = get("confirm");
        if(!(confirmAction instanceof FieldsAction)) {
            confirmAction = null;
        }

        // header text
        TextView textView = factory.createTitleView(false);
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(0, ResourceManager.dpToPx(context, 4.0F), 0, 0);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textView.setLayoutParams(textViewParams);
        textView.setId(1000);
        textView.setText(ResourceLoader.getString(context, "cc_card_title"));
        contentLayout.addView(textView);

        // name
        EditText nameInput = factory.createEditText();
        RelativeLayout.LayoutParams nameInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nameInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        nameInputParams.addRule(RelativeLayout.BELOW, 1000);
        nameInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        nameInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nameInput.setHint(ResourceLoader.getString(context, "cc_card_name"));
        nameInput.setId(1001);
        nameInput.setLayoutParams(nameInputParams);
        nameInput.setSingleLine(true);
        nameInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        // A FieldsAction without a "card_holder_name" field hides the name input; the same check
        // on other field names repeats for each input below.
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_name") == null) {
            nameInput.setVisibility(EditText.GONE);
        }
        contentLayout.addView(nameInput);

        // number
        EditText numberInput = factory.createEditText();
        RelativeLayout.LayoutParams numberInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        numberInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        numberInputParams.addRule(RelativeLayout.BELOW, 1001);
        numberInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        numberInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        numberInput.setHint(ResourceLoader.getString(context, "cc_card_number"));
        numberInput.setId(1002);
        numberInput.setLayoutParams(numberInputParams);
        numberInput.setSingleLine(true);
        // Spaces are inserted by group masks: a 4-6-5 grouping handled by AmexGroupMask (which
        // gets this builder) and a GroupMask(4, 4).
        numberInput.addTextChangedListener(new FormatWatcher(' ', new GroupMask[] {
                new AmexGroupMask(this, new int[]{4, 6, 5}),
                new GroupMask(4, 4)}));
        // prevent user from entering too many characters
        numberInput.addTextChangedListener(new CardNumberLengthWatcher(this, numberInput, 19));
        // The length watcher above caps the text at 19 characters, which is 16 digits plus three
        // separating spaces. The key listener set here uses the same space separator as the format
        // watcher.
        numberInput.setKeyListener(new SeparatorKeyListener(' '));
        // Card number, expiry, cvv and zip each get their own focus listener; the expiry and zip
        // listeners also get the confirm action and the field names they check.
        numberInput.setOnFocusChangeListener(new CardNumberFocusListener(this));
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_number") == null) {
            numberInput.setVisibility(EditText.GONE);
        }
        contentLayout.addView(numberInput);

        // expire date
        EditText expiryInput = factory.createEditText();
        RelativeLayout.LayoutParams expiryInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        expiryInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        expiryInputParams.addRule(RelativeLayout.BELOW, 1002);
        expiryInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        expiryInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        expiryInput.setHint(ResourceLoader.getString(context, "cc_card_expires"));
        expiryInput.setId(1003);
        expiryInput.setLayoutParams(expiryInputParams);
        expiryInput.setSingleLine(true);
        // A '/' goes after the first two characters, and the 5-character cap set below fits
        // exactly "MM/YY", the form validateExpiry parses.
        expiryInput.addTextChangedListener(new FormatWatcher('/', 2, 2));
        // prevent user from entering too many characters
        expiryInput.addTextChangedListener(new MaxLengthWatcher(expiryInput, 5));
        // The key listener gets the same '/' separator as the format watcher.
        expiryInput.setKeyListener(new SeparatorKeyListener('/'));
        expiryInput.setOnFocusChangeListener(new ExpiryFocusListener(this, confirmAction, "card_expiration_date"));
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_expiration_date") == null) {
            expiryInput.setVisibility(EditText.GONE);
        }
        contentLayout.addView(expiryInput);

        // cvv
        EditText cvvInput = factory.createEditText();
        RelativeLayout.LayoutParams cvvInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cvvInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        cvvInputParams.addRule(RelativeLayout.BELOW, 1003);
        cvvInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cvvInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cvvInput.setHint(ResourceLoader.getString(context, "cc_card_cvv"));
        cvvInput.setId(1004);
        // Cvv visibility is set before its params, unlike the other fields; the result is the same
        // because both are applied before the view is added.
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_cvv") == null) {
            cvvInput.setVisibility(EditText.GONE);
        }
        cvvInput.setLayoutParams(cvvInputParams);
        cvvInput.setSingleLine(true);
        cvvInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // prevent user from entering too many characters
        cvvInput.addTextChangedListener(new MaxLengthWatcher(cvvInput, 4));
        // The cvv field is capped at 4 characters, the upper length validateCvv accepts.
        cvvInput.setOnFocusChangeListener(new CvvFocusListener(this));
        contentLayout.addView(cvvInput);

        // layout for zip and state
        int stateZipLayoutId = 4323;
        // A horizontal row for the state button and the zip field, each with weight 0.5. Its id
        // 4323 is the anchor for the city field.
        LinearLayout linearLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        linearLayoutParams.addRule(RelativeLayout.BELOW, 1004);
        linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        linearLayout.setLayoutParams(linearLayoutParams);
        linearLayout.setId(stateZipLayoutId);

        // card state
        Button cardStateButon = factory.createSelectButton();
        // Read before any state is chosen, a null value shows the "cc_card_state" prompt, "" shows
        // "N/A", and any other code is shown as it is.
        String currentCardState = getParam("__state__");
        cardStateButon.setOnClickListener(cardListener);
        cardStateButon.setId(1005);
        cardStateButon.setText(currentCardState == null ? ResourceLoader.getString(context, "cc_card_state") : currentCardState.length() > 0 ? currentCardState : "N/A");
        // A width of 0 with weight 0.5 gives the button half the row width.
        cardStateButon.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5F));
        linearLayout.addView(cardStateButon);
        // Hiding the button also nulls the local reference, which makes the zip, city and address
        // rules below stop waiting for a state choice.
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_state") == null) {
            cardStateButon.setVisibility(Button.GONE);
            cardStateButon = null;
        }

        // zip
        EditText zipInput = factory.createEditText();
        zipInput.setHint(ResourceLoader.getString(context, "cc_card_zip"));
        zipInput.setId(1007);
        zipInput.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5F));
        zipInput.setSingleLine(true);
        // The focus listener gets both zip field names, so either one can apply.
        zipInput.setOnFocusChangeListener(new ZipFocusListener(this, confirmAction, new String[] {"card_holder_zip", "card_holder_zip_numeric"}));
        // For example, with no confirm action and no state chosen yet, zip is INVISIBLE and city
        // and address are GONE until setParam receives "__state__".
        if(confirmAction == null || ((FieldsAction)confirmAction).getField("card_holder_zip") != null ||
                ((FieldsAction)confirmAction).getField("card_holder_zip_numeric") != null) {
            if(cardStateButon != null && TextUtils.isEmpty(currentCardState)) {
                zipInput.setVisibility(View.INVISIBLE);
            }
        } else {
            // A FieldsAction with neither zip field removes the zip input completely.
            zipInput.setVisibility(EditText.GONE);
        }
        // numeric keyboard when the action asks for a numeric zip
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_zip_numeric") != null) {
            // Only the numeric zip field switches the keyboard to numbers; a plain
            // "card_holder_zip" keeps text input.
            zipInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        linearLayout.addView(zipInput);
        contentLayout.addView(linearLayout);

        // city
        AutoCompleteTextView cityInput = factory.createAutoCompleteTextView();
        RelativeLayout.LayoutParams cityInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        cityInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        cityInputParams.addRule(RelativeLayout.BELOW, stateZipLayoutId);
        cityInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        cityInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cityInput.setHint(ResourceLoader.getString(context, "cc_card_city"));
        cityInput.setId(1006);
        cityInput.setLayoutParams(cityInputParams);
        cityInput.setSingleLine(true);
        cityInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // When an address field follows, the keyboard action moves to it; otherwise it finishes
        // input.
        if(confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_address") != null) {
            cityInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            cityInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        // Suggestions are set only for a non-empty state code with a city list; setParam replaces
        // them when the state changes later.
        if(currentCardState != null && currentCardState.length() > 0) {
            CardState cardState = CardState.forCode(currentCardState);
            if(cardState !=null && cardState.cities != null) {
                cityInput.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, cardState.cities));
            }
        }
        // City is GONE while a visible state button has no value yet, or when the action has no
        // city field.
        if((cardStateButon != null && TextUtils.isEmpty(currentCardState)) ||
                (confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_city") == null)) {
            cityInput.setVisibility(EditText.GONE);
        }
        contentLayout.addView(cityInput);

        // address
        EditText addressInput = factory.createEditText();
        RelativeLayout.LayoutParams addressInputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        addressInputParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
        addressInputParams.addRule(RelativeLayout.BELOW, 1006);
        addressInputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addressInputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addressInput.setHint(ResourceLoader.getString(context, "cc_card_address"));
        addressInput.setId(1008);
        addressInput.setLayoutParams(addressInputParams);
        addressInput.setSingleLine(true);
        addressInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The same two conditions govern the address field, with "card_holder_address" in place of
        // the city field.
        if((cardStateButon != null && TextUtils.isEmpty(currentCardState)) ||
                (confirmAction != null && ((FieldsAction)confirmAction).getField("card_holder_address") == null)) {
            addressInput.setVisibility(EditText.GONE);
        }
        contentLayout.addView(addressInput);

        // buttons
        Button inputButton = factory.createConfirmButton();
        RelativeLayout.LayoutParams inputButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        inputButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), 0, 0);
        inputButtonParams.addRule(RelativeLayout.BELOW, 1008);
        inputButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        inputButton.setLayoutParams(inputButtonParams);
        // Confirm and cancel share cardListener, which is also the state button's listener.
        inputButton.setOnClickListener(cardListener);
        inputButton.setId(4);
        inputButton.setText(ResourceLoader.getString(context, "accept_and_buy"));
        contentLayout.addView(inputButton);
        if(factory.hasCancelButton()) {

            Button cancelButton = factory.createCancelButton();
            RelativeLayout.LayoutParams cancelButtonParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cancelButtonParams.setMargins(0, ResourceManager.dpToPx(context, 20.0F), ResourceManager.dpToPx(context, 10.0F), 0);
            cancelButtonParams.addRule(RelativeLayout.LEFT_OF, 4);
            cancelButtonParams.addRule(RelativeLayout.BELOW, 1008);
            cancelButton.setLayoutParams(cancelButtonParams);
            cancelButton.setOnClickListener(cardListener);
            cancelButton.setId(5);
            cancelButton.setText(ResourceLoader.getString(context, "cancel"));
            contentLayout.addView(cancelButton);
        }

        // The bank image is optional. When "bank" has no drawable, the footer is anchored to the
        // confirm button instead.
        Drawable image = ResourceManager.getDrawable(context, "bank");
        int anchor = 4;
        if(image != null) {
            ImageView bankView = new ImageView(context);
            RelativeLayout.LayoutParams bankViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bankViewParams.addRule(RelativeLayout.BELOW, anchor);
            bankViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bankView.setId(1009);
            bankViewParams.setMargins(0, ResourceManager.dpToPx(context, 10.0F), 0, 0);
            bankView.setLayoutParams(bankViewParams);
            bankView.setImageDrawable(image);
            contentLayout.addView(bankView);
            // The footer goes under the bank image only when it was added; otherwise it stays
            // under the confirm button (id 4).
            anchor = 1009;
        }

        // add footers to layout
        addFooterViews(context, factory, contentLayout, anchor, true);
        // show dialog
        factory.setContent(dialog, false, contentLayout);
        return dialog;
    }

    private void onAddCardShown(Context context, Dialog dialog, DialogFactory factory) {

    }

    /**
     * Adds a one-pixel separator (id 101) 20 dp below belowViewId, then the optional help and
     * footer row, then a powered-by image and label under the separator. Callers must pass an id
     * already in contentLayout, or the separator has no anchor.
     */
    private void addFooterViews(Context context, DialogFactory factory, RelativeLayout contentLayout, int belowViewId, boolean addFooter) {

        // The separator is drawn with a solid ColorDrawable in a 1-pixel-high view stretched
        // between the parent's edges.
        ImageView separatorView = new ImageView(context);
        RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        separatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        separatorParams.addRule(RelativeLayout.BELOW, belowViewId);
        separatorParams.topMargin = ResourceManager.dpToPx(context, 20.0F);
        separatorView.setId(101);
        separatorView.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        separatorView.setLayoutParams(separatorParams);
        contentLayout.addView(separatorView);

        // Every caller in this class passes true.
        if(addFooter) {
            addFooter(context, factory, contentLayout);
        }

        // powered by
        ImageView poweredImageView = new ImageView(context);
        // The image has a fixed 60x16 dp size and is right-aligned, and FIT_END keeps the drawable
        // against that right edge.
        RelativeLayout.LayoutParams poweredImageViewParams = new RelativeLayout.LayoutParams(ResourceManager.dpToPx(context, 60.0F), ResourceManager.dpToPx(context, 16.0F));
        poweredImageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        poweredImageViewParams.addRule(RelativeLayout.BELOW, 101);
        poweredImageViewParams.topMargin = ResourceManager.dpToPx(context, 12.0F);
        poweredImageViewParams.rightMargin = ResourceManager.dpToPx(context, 6.0F);
        poweredImageView.setLayoutParams(poweredImageViewParams);
        poweredImageView.setScaleType(ImageView.ScaleType.FIT_END);
        poweredImageView.setImageDrawable(ResourceManager.getDrawable(context, "powered"));
        poweredImageView.setId(1013);
        contentLayout.addView(poweredImageView);
        TextView poweredTextView = factory.createTextView();
        RelativeLayout.LayoutParams poweredTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        poweredTextViewParams.setMargins(0, 0, ResourceManager.dpToPx(context, 5.0F), 0);
        // The label sits left of the image and matches its top and bottom, so both read as one
        // line.
        poweredTextViewParams.addRule(RelativeLayout.LEFT_OF, 1013);
        poweredTextViewParams.addRule(RelativeLayout.ALIGN_TOP, 1013);
        poweredTextViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, 1013);
        poweredTextView.setLayoutParams(poweredTextViewParams);
        poweredTextView.setText(ResourceLoader.getString(context, "cc_powered_by"));
        contentLayout.addView(poweredTextView);

    }

    /**
     * Places a help button (id 11) under the separator, then a footer link button to its right
     * only when footerUrl is set.
     */
    private void addFooter(Context context, DialogFactory factory, RelativeLayout contentLayout) {

        Button helpControl =  factory.createFlatButton();
        RelativeLayout.LayoutParams helpControlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The help button relies on the separator id 101 that addFooterViews adds, so it is only
        // called from there.
        helpControlParams.addRule(RelativeLayout.BELOW, 101);
        helpControlParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        helpControlParams.topMargin = ResourceManager.dpToPx(context, 10.0F);
        helpControl.setId(11);
        helpControl.setText(ResourceLoader.getString(context, "cc_help"));
        helpControl.setOnClickListener(helpListener);
        helpControl.setLayoutParams(helpControlParams);
        contentLayout.addView(helpControl);

        // footer link if present
        if(this.footerUrl != null) {
            Button footerControl = factory.createFlatButton();
            RelativeLayout.LayoutParams footerControlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            footerControlParams.addRule(RelativeLayout.BELOW, 101);
            footerControlParams.addRule(RelativeLayout.RIGHT_OF, 11);
            footerControlParams.topMargin = ResourceManager.dpToPx(context, 10.0F);
            footerControl.setId(1014);
            // Without footerText the link shows the raw URL, for example when only getFooterUrl()
            // returned a value.
            footerControl.setText(this.footerText != null ? this.footerText : this.footerUrl);
            footerControl.setOnClickListener(helpListener);
            footerControl.setLayoutParams(footerControlParams);
            contentLayout.addView(footerControl);
        }

    }

    /**
     * Sends viewName to Tracker only when it differs from the last one sent, then remembers it.
     * Null names are ignored and do not reset the memory.
     */
    private void trackView(String viewName) {
        if(viewName != null && (displayed == null || !displayed.equals(viewName))){
            displayed = viewName;
            Tracker.trackEvent(viewName);
        }
    }

    /**
     * Adds no extra fields; the view name and view mode are still attached.
     */
    final void trackEvent(String eventName) {
        trackEventWithFields(eventName, null);
    }

    /**
     * Always reports the dialog name as "view". It adds "view mode" from VIEW_NAMES only for state
     * 1 up to length - 1, so state 0 sends none and state 4 sends "options".
     */
    private void trackEventWithFields(String eventName, String fields) {
        Map parameters = new HashMap();
        parameters.put("view", name);
        if(state > 0 && state < VIEW_NAMES.length){
            parameters.put("view mode", VIEW_NAMES[state]);
        }

        if(fields != null) {
            parameters.put("fields", fields);
        }
        Tracker.trackEvent(eventName, parameters);
    }

    /**
     * Maps the pending view name to a success event, for example "Login view displayed" to "Login
     * successful", and attaches type as "reason" when it is non-null.
     */
    @Override
    public void onSuccess(String type) {
        String event = null;
        // With nothing pending nothing is tracked, so only the first callback after each submit
        // produces an event.
        if(pending != null) {
            if(pending.equals("Payment cvv displayed")) {
                event = "Payment cvv successful";
            } else if(pending.equals("Create new Account displayed")){
                event = "New account created";
            } else if(pending.equals("Forgot view displayed")){
                event = "Forgot successful";
            } else if(pending.equals("Payment confirmation displayed")){
                event = "Payment confirmation accepted";
            } else if(pending.equals("Login view displayed")){
                event = "Login successful";
            } else if(pending.equals("Add card displayed")){
                event = "Add card completed";
            }

            // Cleared even when the name matched no event, so an unknown pending name is dropped
            // silently.
            pending = null;
        }

        if(event != null) {
            Map parameters = new HashMap();
            if(type != null) {
                parameters.put("reason", type);
            }

            Tracker.trackEvent(event, parameters);
        }
    }

    /**
     * Same mapping as onSuccess with the failure events, plus the state change below for a failed
     * login.
     */
    @Override
    public void onFailure(String type) {
        String event = null;
        // A refused password brings the dialog back as the password retry.
        if("Login view displayed".equals(pending)) {
            state = 2;
        }
        // The login check above has to run before this block, because the block clears pending.
        if(pending != null) {
            if(pending.equals("Payment cvv displayed")) {
                event = "Payment cvv failed";
            } else if(pending.equals("Create new Account displayed")){
                event = "New account failed";
            } else if(pending.equals("Forgot view displayed")){
                event = "Forgot failed";
            } else if(pending.equals("Payment confirmation displayed")){
                event = "Payment confirmation declined";
            } else if(pending.equals("Login view displayed")){
                event = "Login failed";
            } else if(pending.equals("Add card displayed")){
                event = "Add card declined";
            }

            pending = null;
        }

        if(event != null) {
            Map parameters = new HashMap();
            if(type != null) {
                parameters.put("reason", type);
            }

            Tracker.trackEvent(event, parameters);
        }
    }

    /**
     * Returns true when pattern is null. Otherwise the whole text must match (matches, not find);
     * on failure it sets the format error and, if asked, moves focus to the view.
     */
    boolean validateRegex (TextView view, Pattern pattern, boolean setFocus) {
        boolean matches = true;
        if(pattern != null) {
            String text = view.getText().toString();
            matches = pattern.matcher(text).matches();

            if(!matches) {
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_regex_format"));
                if(setFocus) {
                    view.requestFocus();
                }
            }
        }
        return matches;
    }

    /**
     * Expects "MM/YY"; a null view counts as valid. Month must be 1 to 12, year is read as 2000
     * plus the two digits, and a card expiring in the current month still passes.
     */
    boolean validateExpiry(TextView view, boolean setFocus) {
        boolean isValid = true;

        if(view != null) {

            String text = view.getText().toString();

            final Calendar c = Calendar.getInstance();
            int month;
            int year;

            // Any text without exactly one '/' gives two parts other than two; month then becomes
            // 0 and the month check reports the length error.
            String[] parts = text.split("/");
            try {
                // Parts are trimmed before parsing, so " 7/ 3" parses as month 7 and year 3.
                month = parts.length == 2 ? Integer.parseInt(parts[0].trim()) : 0;
                year = parts.length == 2 ? Integer.parseInt(parts[1].trim()) : 0;
            } catch (NumberFormatException e) {
                // A part that is not a number sets month to -1, so the same month error is shown
                // as for a malformed date.
                month = -1;
                year = 0;
            }

            // month part
            if(!(month >= 1 && month <= 12)){
                // The error on a bad month uses the "cc_error_expires_length" string, as the
                // format watcher is expected to produce two-digit months.
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_expires_length"));
                isValid = false;
                if(setFocus) view.requestFocus();
            } else if(year + 2000 < c.get(Calendar.YEAR)) {
                // This branch runs only for a valid month, comparing 2000 + yy with the calendar
                // year; an earlier year fails here.
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_expires_past"));
                isValid = false;
                if(setFocus) view.requestFocus();
            } else if(year + 2000 == c.get(Calendar.YEAR) && month < c.get(Calendar.MONTH) + 1) {
                // Calendar.MONTH counts from 0, hence the +1. In the current year, an expiry month
                // lower than the current month fails, while an equal month passes.
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_expires_past"));
                isValid = false;
                if(setFocus) view.requestFocus();
            }

        }

        return isValid;

    }

    /**
     * Only the length is checked: exactly 3 or 4 characters pass, so empty text fails. A null view
     * counts as valid.
     */
    boolean validateCvv(TextView view, boolean setFocus) {
        boolean isValid = true;
        if(view != null) {
            String text = view.getText().toString();

            // length
            if(!(text.length() == 3 || text.length() == 4)){
                // Focus moves to the field only when setFocus is set, so a caller can check
                // several fields and focus just the first failing one.
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_cvv_length"));
                isValid = false;
                if(setFocus) view.requestFocus();
            }

        }

        return isValid;

    }

    /**
     * Spaces added by the format watcher are stripped first. "3782 822463 10005" becomes 15
     * characters starting with 37 and passes, while 15 characters with any other prefix fail.
     */
    boolean validateCardNumber(TextView view, boolean setFocus) {
        boolean isValid = true;

        if(view != null) {

            String text = view.getText().toString().replace(" ", "");

            // length
            if(!(text.length() == 16 || isAmexNumber(text))) {
                // only 15 digit amex allowed
                view.setError(ResourceLoader.getString(view.getContext(), "cc_error_card_length"));
                // A null view leaves the result true, as in the other validators.
                isValid = false;
                if(setFocus) view.requestFocus();
            }

        }

        return isValid;

    }

    /**
     * Shows the layout of state s; the activity rebuilds the dialog on this event.
     */
    final void showState(int s) {
        // state is set before the event is raised, so a createDialog or onDialogShown call run in
        // response sees the new screen.
        state = s;
        onEvent("obbelia:dialog/action");
    }

    /**
     * Sends the values in params as the answer to the view named pendingView.
     */
    final void submit(String pendingView) {
        // pending must be set before confirm runs, because onSuccess and onFailure read it to
        // choose their event.
        pending = pendingView;
        confirm();
    }

    /**
     * The step the answer of the view shown goes to: "confirm" from a dialog's first view, else
     * the view mode of the state (e.g. "login").
     */
    final String answerStep() {
        // For example state 3 gives "password_forgot" and state 6 gives "create_account"; state 0,
        // a negative state or 8 and above give "confirm".
        return state > 0 && state < VIEW_NAMES.length ? VIEW_NAMES[state] : "confirm";
    }

    final String getText(int viewId) {
        // A dialog must have been created and contain a TextView with this id; there is no null
        // check.
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    /**
     * These field initializers pass this to each listener during construction, so every builder
     * has its own listeners before any create method wires them to buttons.
     */
    protected View.OnClickListener verifyCvvListener = new VerifyCvvClickListener(this);
    protected View.OnClickListener actionListener = new ActionClickListener(this);
    protected View.OnClickListener newAccountListener = new NewAccountClickListener(this);
    protected View.OnClickListener cardListener = new CardClickListener(this);


}
